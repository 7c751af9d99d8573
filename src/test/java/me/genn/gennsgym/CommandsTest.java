/*
 * Runs console commands through Gym.run, which writes the line into the server console and waits
 * until everything printed afterwards contains each expected text, then checks the rows the
 * command leaves in the database. All tests share one server and database, so each uses its own
 * player names, and a test that changes server-wide state, such as the XP multiplier, sets it back
 * before ending. Lines prefixed "as <name>" are run as that player.
 */
package me.genn.gennsgym;

import static me.genn.gennsgym.Gym.awaitQuery;
import static me.genn.gennsgym.Gym.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The console's and the players' commands */
class CommandsTest extends Gym.Shared
{
	@Test
	void genderCommandsSetTheSetting() throws Exception
	{
		Player ann=gym.joinLoaded("Ann");
		gym.run("as Ann male", "[to Ann] You are now marked as being male!");
		// Gender is the isfemale setting: 0 for male and, below, 2 for non-binary.
		awaitQuery("SELECT value_int FROM mindcrack_player_settings WHERE player_name='Ann' AND setting='isfemale'", "0");
		gym.run("as Ann nonbinary", "[to Ann] You are now marked as being non-binary!");
		awaitQuery("SELECT value_int FROM mindcrack_player_settings WHERE player_name='Ann' AND setting='isfemale'", "2");
		// The in-memory setting agrees with the stored row.
		assertEquals(2, GennsGym.getPlayerSettingInt(ann, "isfemale"));
	}

	@Test
	void gymxpAddsXpWithBonusesAndQueuesLootBags() throws Exception
	{
		// The brucesgym.xpbonus.50 permission adds 50%, so 40 xp is stored as 40 × 1.5 = 60, and a
		// SmallLootBag is queued with it.
		gym.join("Xena", "brucesgym.xpbonus.50");
		gym.run("gymxp Xena 40", "Gave 40 xp to Xena");
		awaitQuery("SELECT v.value FROM gym_stat_values v JOIN gym_stats s USING (stat_id) WHERE s.code='global_xp' AND v.player_name='Xena'", "60");
		awaitQuery("SELECT item FROM mindcrack_item_queue WHERE player_name='Xena'", "lobby_SmallLootBag");
		// global_xp is registered as an XP statistic, code X.
		assertEquals("X", query("SELECT stat_type FROM gym_stats WHERE code='global_xp'"));
		gym.run("gymxp Nobody 40", "No such player");
		gym.run("gymxp Xena lots", "Not a valid number");
	}

	@Test
	void xpmultiplierShowsAcceptsAndRefuses() throws Exception
	{
		gym.run("xpmultiplier", "The XP multiplier is 1.0 (0.0% bonus)");
		// 50 is read as a 50% bonus, giving 1.5, while 2 is read as the multiplier itself; 0.5, a
		// non-number and 1000 are all refused.
		gym.run("xpmultiplier 50", "XP multiplier set to 1.5 (50% bonus)");
		gym.run("xpmultiplier 2", "XP multiplier set to 2.0 (100% bonus)");
		for (String wrong : new String[] {"0.5", "abc", "1000"})
		{
			gym.run("xpmultiplier "+wrong, "Invalid number. Enter a number between 1 and 10");
		}
		// Refused values leave 2.0 in place.
		gym.run("xpmultiplier", "The XP multiplier is 2.0");
		gym.run("xpmultiplier 1 2", "/xpmultiplier [multiplier]");
		// Setting 1 again returns the shared server to its default for later tests.
		gym.run("xpmultiplier 1", "XP multiplier set to 1.0");
	}

	@Test
	void givegoldAddsGoldNow() throws Exception
	{
		gym.join("Gus");
		gym.run("givegold Gus 25", "Player Gus given 25 gold");
		// givegold writes at once, logging cause "give".
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Gus'", "25");
		awaitQuery("SELECT CONCAT(amount, cause) FROM mindcrack_gold_log WHERE player_name='Gus'", "25give");
		gym.run("givegold Nobody 5", "No such player found");
		gym.run("givegold Gus many", "Invalid gold amount");
	}

	@Test
	void playergoldpurchaseBuysWithEnoughGoldOnly() throws Exception
	{
		gym.join("Pia");
		Gym.execute("INSERT INTO mindcrack_gold (player_name, gold) VALUES ('Pia', 60)");
		// The quoted purchase command runs from the console with %p replaced by the player's name;
		// the message has %g replaced by the gold left, 60 - 50 = 10, and its &a colour code is
		// not shown as text.
		gym.run("playergoldpurchase Pia 50 \"give %p diamond 1\" \"&aBought! %g gold left\"",
				"[CONSOLE ran] give Pia diamond 1", "[to Pia] Bought! 10 gold left", "[sound to Pia] buySound");
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Pia'", "10");
		// The purchase is logged as -50 with cause "pur".
		awaitQuery("SELECT CONCAT(amount, cause) FROM mindcrack_gold_log WHERE player_name='Pia'", "-50pur");
		String refused=gym.run("playergoldpurchase Pia 50 \"give %p diamond 1\"", "[to Pia] (You have 10 Gold)", "[sound to Pia] failbuy");
		assertTrue(refused.contains("You do not have enough Gold to purchase that!"));
		// A refused purchase runs no command and leaves the gold at 10.
		assertFalse(refused.contains("ran]"));
		assertEquals("10", query("SELECT gold FROM mindcrack_gold WHERE player_name='Pia'"));
		// two purchases at once: the second finds the gold spent
		Gym.execute("UPDATE mindcrack_gold SET gold=60 WHERE player_name='Pia'");
		// Two purchases sent in one console write: with 60 gold exactly one succeeds; split counts
		// the occurrences of the dispatched command.
		String twice=gym.run("playergoldpurchase Pia 50 \"give %p apple 1\"\nplayergoldpurchase Pia 50 \"give %p apple 1\"", "[sound to Pia] buySound", "[sound to Pia] failbuy");
		assertEquals(1, twice.split("give Pia apple").length-1);
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Pia'", "10");
	}

	@Test
	void upgradesAreAddedAndRemoved() throws Exception
	{
		Player uli=gym.joinLoaded("Uli");
		gym.run("addupgrade Uli hat", "Upgrade 'hat' added for player 'Uli'");
		assertTrue(GennsGym.hasUpgrade(uli, "hat"));
		awaitQuery("SELECT player_name FROM mindcrack_player_upgrades WHERE upgrade='hat'", "Uli");
		gym.run("remupgrade Uli hat", "Upgrade 'hat' removed for player 'Uli'");
		assertFalse(GennsGym.hasUpgrade(uli, "hat"));
		awaitQuery("SELECT COUNT(*) FROM mindcrack_player_upgrades WHERE upgrade='hat'", "0");
		gym.run("addupgrade Uli", "Usage: /addupgrade <player> <upgrade>");
		gym.run("remupgrade Nobody hat", "Player not found");
	}

	@Test
	void getplayerserverFindsTheServerOfAName() throws Exception
	{
		gym.join("Gina");
		gym.join("Gino");
		// Both players' rows name this server.
		awaitQuery("SELECT server_name FROM player_server WHERE player_name LIKE 'Gin%'", "GYM_TEST,GYM_TEST");
		gym.run("getplayerserver Gina", "Server 'GYM_TEST' for player 'Gina'");
		// "Gin" matches more than one row and prints ">1"; no match prints "0".
		gym.run("getplayerserver Gin", "Server '>1' for player 'Gin'");
		gym.run("getplayerserver Nobody", "Server '0' for player 'Nobody'");
	}

	@Test
	void vipShowsAddsAndSetsDays() throws Exception
	{
		gym.run("vip Vera", "Player Vera is not a VIP.");
		gym.run("vip Vera add 10", "Added 10 VIP days for player Vera.");
		gym.run("vip Vera", "Player Vera is a VIP, with 10 days remaining.");
		assertTrue(GennsGym.isVIP("Vera"));
		gym.run("vip Vera set 3", "Player Vera now has 3 VIP days.");
		// The set count runs from today, and the name is stored lower case as "vera".
		assertEquals("3", query("SELECT DATEDIFF(vip_until, CURDATE()) FROM gym_vips WHERE player_name='vera'"));
		assertEquals("add10,set3", query("SELECT CONCAT(action, days) FROM gym_vip_log WHERE player_name='vera' ORDER BY id"));
		// Setting days records a history row ending 3 days from today.
		assertEquals("1", query("SELECT COUNT(*) FROM gym_vip_history WHERE player_name='vera' AND end_date=CURDATE()+INTERVAL 3 DAY"));
		// Only add and set are accepted; any other action prints the usage.
		gym.run("vip Vera give 3", "/vip <player> [add|set <days>]");
	}

	@Test
	void watchlistAddsListsAndRemoves() throws Exception
	{
		gym.join("Wes");
		gym.run("watchlist add Wes x-ray mining", "Player Wes has been added to the watchlist.");
		gym.run("watchlist add Wim flying", "Player Wim has been added to the watchlist.");
		// Wes is online and Wim is not: list shows online players only, and entries added from the
		// console are credited to Console.
		String online=gym.run("watchlist list", "[Watchlist] Wes: x-ray mining (added by Console");
		assertFalse(online.contains("Wim"));
		gym.run("watchlist listall", "Wes: x-ray mining", "Wim: flying");
		awaitQuery("SELECT GROUP_CONCAT(player_name ORDER BY id) FROM gym_watchlist", "Wes,Wim");
		gym.run("watchlist remove Wes", "Player Wes has been removed from the watchlist.");
		gym.run("watchlist list", "There are no online players on the watchlist.");
		// Each change is logged as add or rem, and remove deletes the watchlist row.
		awaitQuery("SELECT GROUP_CONCAT(CONCAT(player_name, action) ORDER BY id) FROM gym_watchlist_log", "Wesadd,Wimadd,Wesrem");
		assertEquals("Wim", query("SELECT player_name FROM gym_watchlist"));
	}

	@Test
	void lobbyCommandsSendPlayersThroughBungeeCord() throws Exception
	{
		gym.join("Lou");
		gym.run("as Lou lobby", "[Lou -> BungeeCord] Connect LOBBY_1");
		gym.run("sendall SG_2", "[Lou -> BungeeCord] Connect SG_2");
		GennsGym.addGold("Lou", 7, "test");
		gym.run("lobbyall", "[Lou -> BungeeCord] Connect LOBBY_1");
		// Gold added just before lobbyall is still written.
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Lou'", "7");
	}

	@Test
	void collectcardAddsEachCardOnce() throws Exception
	{
		gym.join("Cal");
		gym.run("collectcard Cal 7", "Added card 7 for player Cal.");
		// A repeated card still reports success but leaves a single row, as the 7,8 result shows.
		gym.run("collectcard Cal 7", "Added card 7 for player Cal.");
		gym.run("collectcard Cal 8", "Added card 8 for player Cal.");
		awaitQuery("SELECT GROUP_CONCAT(card_id ORDER BY card_id) FROM gym_cards_collected WHERE player_name='Cal'", "7,8");
		gym.run("collectcard Cal seven", "Invalid card id.");
		gym.run("collectcard Nobody 7", "No such player found.");
	}

	@Test
	void setcapAndSetserver() throws Exception
	{
		String printed=gym.run("setserver\nsetcap 100 150", "Player cap set to 100, with 50 extra slots for patrons.");
		// setserver prints nothing mentioning its own name.
		assertFalse(printed.contains("setserver"));
		// With normal 100 a vip value of 150 is reported as 50 extra slots, while with normal 60 a
		// value of 20 is reported as 20.
		gym.run("setcap 60 20", "Player cap set to 60, with 20 extra slots for patrons.");
		gym.run("setcap sixty 20", "/setcap <normal> <vip>");
	}
}
