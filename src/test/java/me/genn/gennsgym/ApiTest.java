/*
 * Exercises the static GennsGym API against one server and database that Gym.Shared starts for the
 * whole class. Many plugin writes land asynchronously, so checks either poll the database with
 * awaitQuery or read a callback's value through Gym.value, which hands the call a
 * CompletableFuture and blocks on it. Rows from one test stay in the database for the next, so
 * player names and statistic codes differ from test to test, and unfiltered queries such as the
 * one over gym_kills stay predictable.
 */
package me.genn.gennsgym;

import static me.genn.gennsgym.Gym.awaitQuery;
import static me.genn.gennsgym.Gym.query;
import static me.genn.gennsgym.Gym.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import me.genn.gennsgym.util.Tuple;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The public static API that game-mode plugins call */
class ApiTest extends Gym.Shared
{
	@Test
	void eachStatisticTypeKeepsItsRule() throws Exception
	{
		// One statistic is registered per StatisticType, named r_ plus the constant's name; Sid
		// then gets 5, 3 and 4 in that order, and Tia a single -4, so each type's rule shows in
		// what is stored.
		for (StatisticType type : StatisticType.values())
		{
			GennsGym.registerStatistic("r_"+type, type);
			for (int amount : new int[] {5, 3, 4}) GennsGym.updateStatistic("Sid", "r_"+type, amount);
			GennsGym.updateStatistic("Tia", "r_"+type, -4);
		}
		// Lists code=value pairs in registration order (stat_id) for a single player, whose quoted
		// name the calls below append.
		String values="SELECT GROUP_CONCAT(CONCAT(s.code, '=', v.value) ORDER BY s.stat_id) FROM gym_stat_values v JOIN gym_stats s USING (stat_id) WHERE v.player_name=";
		// From 5, 3 and 4, TOTAL and XP hold the sum 12, MAX keeps 5, MIN keeps 3, RECENT keeps
		// the last value 4, and VARIABLE also holds 12.
		awaitQuery(values+"'Sid'", "r_TOTAL=12,r_XP=12,r_MAX=5,r_MIN=3,r_RECENT=4,r_VARIABLE=12");
		// A negative first update leaves no row at all for TOTAL, XP or MAX, since GROUP_CONCAT
		// would list any row that existed.
		awaitQuery(values+"'Tia'", "r_MIN=-4,r_RECENT=-4,r_VARIABLE=-4");
		assertEquals(3, (int) Gym.<Integer>value(f -> GennsGym.getStatisticValue("Sid", "r_MIN", f::complete)));
		// Types are stored as short codes in enum declaration order, which values() follows, and
		// all six are filed under game id 1, the id TestMode returns.
		assertEquals("T,X,MX,MN,R,V", query("SELECT GROUP_CONCAT(stat_type ORDER BY stat_id) FROM gym_stats WHERE game_id=1"));
	}

	@Test
	void leaderboardsRankPlayersAndHideNonVipsAfterThird() throws Exception
	{
		GennsGym.registerStatistic("lb_kills", StatisticType.TOTAL);
		String[] names={"Ava", "Bea", "Cy", "Dan", "Eve"};
		// Ava gets 5, Bea 4, Cy 3, Dan 2 and Eve 1, so the ranking follows the array's order.
		for (int i=0; i<names.length; i++) GennsGym.updateStatistic(names[i], "lb_kills", 5-i);
		// Only Eve is a VIP, stored in lower case with an expiry one day ahead.
		Gym.execute("INSERT INTO gym_vips (player_name, vip_until) VALUES ('eve', CURDATE()+INTERVAL 1 DAY)");
		awaitQuery("SELECT COUNT(*) FROM gym_stat_values WHERE stat_id=(SELECT stat_id FROM gym_stats WHERE code='lb_kills')", "5");
		String[] stats={"lb_kills"};
		Map<String, List<String>> tops=value(f -> GennsGym.getTopPlayersByStatistic(stats, f::complete));
		// Ranks 1 to 3 always show; below them Dan, not a VIP, is blanked to an empty string,
		// while Eve still shows, so the lower-case VIP row matches her mixed-case name.
		assertEquals(List.of("Ava", "Bea", "Cy", "", "Eve"), tops.get("lb_kills"));
		Map<String, LinkedHashMap<String, Integer>> recent=value(f -> GennsGym.getTopPlayersByStatisticWithValue(stats, f::complete));
		// The value forms keep every name unblanked; the LinkedHashMap's toString shows them in
		// rank order.
		assertEquals("{Ava=5, Bea=4, Cy=3, Dan=2, Eve=1}", recent.get("lb_kills").toString());
		Map<String, LinkedHashMap<String, Integer>> all=value(f -> GennsGym.getTopPlayersByStatisticWithValueNoLimit(stats, f::complete));
		assertEquals(recent, all);
	}

	@Test
	void killsAreLoggedInEachForm() throws Exception
	{
		// The three overloads take names and weapon; then display names as well; then also a map
		// and x, y, z coordinates.
		GennsGym.addKill("Kai", "Lee", "bow");
		GennsGym.addKill("Kai", "Lee", ChatColor.RED+"Kai", ChatColor.GREEN+"Lee", "sword");
		GennsGym.addKill("Kai", "Lee", "Kai", "Lee", ChatColor.GOLD+"axe", "arena", 1, 2, 3);
		// CONCAT_WS skips NULLs, so each empty slot between slashes is an empty string, not NULL;
		// absent coordinates are 0, game_id is 1, and the colour codes on display names and weapon
		// are stored stripped.
		awaitQuery("SELECT GROUP_CONCAT(CONCAT_WS('/', killer, killed, killer_display, killed_display, game_id, weapon, map, x, y, z) ORDER BY id) FROM gym_kills",
				"Kai/Lee///1/bow//0/0/0,Kai/Lee/Kai/Lee/1/sword//0/0/0,Kai/Lee/Kai/Lee/1/axe/arena/1/2/3");
	}

	@Test
	void vipDaysAndLists() throws Exception
	{
		assertTrue(Gym.<Boolean>value(f -> GennsGym.addVIPDays("Val", 5, f::complete)));
		// setVIPDays below replaces the count rather than adding: 5 followed by set 2 reads back
		// as 2.
		assertEquals(5, (int) Gym.<Integer>value(f -> GennsGym.getVIPDaysRemaining("Val", f::complete)));
		assertTrue(Gym.<Boolean>value(f -> GennsGym.setVIPDays("Val", 2, "Mod", f::complete)));
		// Asking for "VAL" finds Val's days, so VIP lookups ignore case.
		assertEquals(2, (int) Gym.<Integer>value(f -> GennsGym.getVIPDaysRemaining("VAL", f::complete)));
		assertTrue(Gym.<Boolean>value(f -> GennsGym.isVIP("Val", f::complete)));
		assertFalse(Gym.<Boolean>value(f -> GennsGym.isVIP("Nob", f::complete)));
		// The one-argument isVIP returns its answer directly instead of through a callback.
		assertTrue(GennsGym.isVIP("Val"));
		// All three list forms hold names in lower case: "val", not "Val".
		assertTrue(GennsGym.getVIPListCached().contains("val"));
		assertTrue(GennsGym.getVIPListSync().contains("val"));
		assertTrue(Gym.<List<String>>value(f -> GennsGym.getVIPListAsync(f::complete)).contains("val"));
		// NULLIF turns an empty actor into NULL, which CONCAT_WS then drops, so the add was logged
		// with no actor and the set with Mod.
		assertEquals("add5,Mod:set2", query("SELECT GROUP_CONCAT(CONCAT_WS(':', NULLIF(actor, ''), CONCAT(action, days)) ORDER BY id) FROM gym_vip_log"));
	}

	@Test
	void goldAndItems() throws Exception
	{
		String log="SELECT GROUP_CONCAT(CONCAT(amount, cause) ORDER BY id) FROM mindcrack_gold_log WHERE player_name='Gil'";
		GennsGym.addGold("Gil", 10, "win");
		// Each change is awaited before the next so the log's expected order never depends on
		// which write lands first.
		awaitQuery(log, "10win");
		GennsGym.addGoldImmediately("Gil", 5, "bonus");
		awaitQuery(log, "10win,5bonus");
		GennsGym.removeGold("Gil", 4, "shop");
		// Removals are logged as negative amounts.
		awaitQuery(log, "10win,5bonus,-4shop");
		// 10 + 5 - 4 = 11, from the blocking getGold and the callback form alike.
		assertEquals(11, GennsGym.getGold("Gil"));
		assertEquals(11, (int) Gym.<Integer>value(f -> GennsGym.getGold("Gil", f::complete)));
		GennsGym.addItemToGive("Gil", "lobby_gold", 3);
		GennsGym.collectCard("Gil", 9);
		awaitQuery("SELECT CONCAT(item, amount) FROM mindcrack_item_queue WHERE player_name='Gil'", "lobby_gold3");
		awaitQuery("SELECT card_id FROM gym_cards_collected WHERE player_name='Gil'", "9");
	}

	@Test
	void serverStatuses() throws Exception
	{
		// GYM_TEST is the bungee_server row Gym inserts with this server's host and port.
		assertEquals("GYM_TEST", GennsGym.getServerName());
		// assertSame requires the very TestMode instance Gym registered, not an equal copy.
		assertSame(gym.mode, GennsGym.getRunningGameMode());
		assertEquals("Global", GennsGym.getGlobalGameMode().getGameModeName());
		GennsGym.setServerStatus("Waiting");
		assertEquals("Waiting", GennsGym.getServerStatus());
		List<ServerStatus> all=value(f -> GennsGym.getServerStatuses(f::complete));
		// A status combines the bungee_server name and display name with the mindcrack_games name.
		assertEquals("GYM_TEST/Gym Test/Test Games", all.get(0).serverName+"/"+all.get(0).displayName+"/"+all.get(0).gameName);
		assertEquals(1, Gym.<List<ServerStatus>>value(f -> GennsGym.getServerStatusesByGameMode(1, f::complete)).size());
		assertEquals(0, Gym.<List<ServerStatus>>value(f -> GennsGym.getServerStatusesByGameMode(2, f::complete)).size());
		// With an array of ids a server matches when its game mode is any of them: {2, 1} finds
		// GYM_TEST.
		assertEquals(1, Gym.<List<ServerStatus>>value(f -> GennsGym.getServerStatusesByGameModes(new int[] {2, 1}, f::complete)).size());
	}

	@Test
	void playerDataIsSavedAndQueuedItemsGivenOnLoad() throws Exception
	{
		Player pam=gym.join("Pam");
		pam.getInventory().getContents()[0]=new ItemStack("badge", 1);
		pam.getEnderChest().getContents()[0]=new ItemStack("sword", 1);
		GennsGym.savePlayerData(pam, true, true);
		// Queues 5 lobby_gold that is not unique and three unique items: a badge Pam already
		// carries, a sword already in her ender chest, and a crown she lacks.
		Gym.execute("INSERT INTO mindcrack_item_queue (player_name, item, amount, `unique`, queue_date) VALUES "
				+"('Pam', 'lobby_gold', 5, 0, NOW()), ('Pam', 'badge', 1, 1, NOW()), ('Pam', 'sword', 1, 1, NOW()), ('Pam', 'crown', 1, 1, NOW())");
		PlayerData data=value(f -> GennsGym.getPlayerData(pam, f::complete));
		// Loading adds lobby_gold and the crown, but not a second badge or sword, because unique
		// items already owned are skipped.
		assertEquals("[1 x badge, 5 x lobby_gold, 1 x crown]", items(data.inventory));
		assertEquals("[1 x sword]", items(data.enderchest));
		assertEquals("world 64", data.location.getWorld().getName()+" "+data.location.getBlockY());
		// Every queue row is marked given, the skipped unique ones included.
		assertEquals("0", query("SELECT COUNT(*) FROM mindcrack_item_queue WHERE player_name='Pam' AND given_date IS NULL"));
		// A second load adds nothing, since no queued row is left ungiven.
		assertEquals("[1 x badge, 5 x lobby_gold, 1 x crown]", items(Gym.<PlayerData>value(f -> GennsGym.getPlayerData(pam, f::complete)).inventory));
	}

	@Test
	void thePoolOutlivesADatabaseOutage() throws Exception
	{
		Database.ConnectionPool pool=GennsGym.getDatabaseConnectionPool();
		Gym.execute("INSERT INTO mindcrack_gold (player_name, gold) VALUES ('Oda', 5)");
		// the database goes away: each connection closed, and none can be opened
		pool.db="gennsgym_gone";
		pool.close();
		// Without a connection getGold answers 0 instead of throwing.
		assertEquals(0, GennsGym.getGold("Oda"));
		assertFalse(pool.isConnected());
		// Closing an already closed pool is allowed.
		pool.close();
		// and comes back
		pool.db="gennsgym_test";
		// Restoring the name lets the next call reconnect and read Oda's 5.
		assertEquals(5, GennsGym.getGold("Oda"));
		assertTrue(pool.isConnected());
	}

	static String items(ItemStack[] items)
	{
		// Empty slots are null and dropped; the rest print in list form, e.g. "[1 x badge]".
		return Arrays.stream(items).filter(Objects::nonNull).map(ItemStack::toString).collect(Collectors.toList()).toString();
	}

	@Test
	void settingsAndUpgrades() throws Exception
	{
		Player kit=gym.joinLoaded("Kit");
		GennsGym.setPlayerSetting(kit, "KitChoice", 2);
		GennsGym.setPlayerSetting(kit, "Motto", "hi");
		assertEquals(2, GennsGym.getPlayerSettingInt(kit, "KitChoice"));
		// Setting names are looked up without case: "motto" finds "Motto".
		assertEquals("hi", GennsGym.getPlayerSettingString(kit, "motto"));
		// A string setting read as an int gives Settings.NO_VALUE.
		assertEquals(Settings.NO_VALUE, GennsGym.getPlayerSettingInt(kit, "Motto"));
		// IFNULL shows whichever of value_int or value_string is set; the order KitChoice, loaded,
		// Motto shows the sort ignores case.
		awaitQuery("SELECT GROUP_CONCAT(CONCAT(setting, '=', IFNULL(value_int, value_string)) ORDER BY setting) FROM mindcrack_player_settings WHERE player_name='Kit'",
				"KitChoice=2,loaded=1,Motto=hi");
		GennsGym.addPlayerUpgrade(kit, "cape");
		assertTrue(GennsGym.hasUpgrade(kit, "cape"));
		awaitQuery("SELECT COUNT(*) FROM mindcrack_player_upgrades WHERE upgrade='cape'", "1");
		GennsGym.deletePlayerUpgrade(kit, "cape");
		assertFalse(GennsGym.hasUpgrade(kit, "cape"));
		// The deletion is checked without waiting, so it must be written before
		// deletePlayerUpgrade returns.
		assertEquals("0", query("SELECT COUNT(*) FROM mindcrack_player_upgrades WHERE upgrade='cape'"));
	}

	@Test
	void playersAreSentThroughBungeeCord() throws Exception
	{
		Player sue=gym.join("Sue");
		// Marks the output offset first so await only sees what these two calls print.
		int from=gym.mark();
		GennsGym.sendPlayerToServer(sue, "SG_3");
		GennsGym.sendAllToLobby();
		gym.await(from, "[Sue -> BungeeCord] Connect SG_3", "[Sue -> BungeeCord] Connect LOBBY_1");
	}

	@Test
	void databaseAccessForOtherPlugins() throws Exception
	{
		assertTrue(GennsGym.getDatabaseConnectionPool().isConnected());
		try (ResultSet one=GennsGym.getDatabaseConnection().createStatement().executeQuery("SELECT COUNT(*) FROM bungee_server"))
		{
			assertTrue(one.next());
		}
		Gym.execute("INSERT INTO gym_watchlist (player_name, reason, added_by, added_date) VALUES ('Wyn', 'spam', 'Mod', NOW()), ('Wes', 'fly', 'Mod', NOW() - INTERVAL 2 DAY)");
		// Entries come oldest first: Wes, added two days ago, before Wyn.
		assertEquals("Wes fly Mod,Wyn spam Mod", GennsGym.getWatchlistSync().stream().map(e -> e.playerName+" "+e.reason+" "+e.addedBy).collect(Collectors.joining(",")));
		Gym.execute("INSERT INTO mindcrack_servers (id, datacenter, type_id) VALUES (2, 'US', 2)");
		Gym.execute("INSERT INTO bungee_server (server_name, display_name, address, server) VALUES ('LOBBY_1', 'Lobby 1', 'l1:1', 2), ('LOBBY_2', 'Lobby 2', 'l2:1', 2)");
		Gym.execute("INSERT INTO player_server (player_name, server_name, display_name) VALUES ('Lia', 'LOBBY_1', 'Lobby 1'), ('Lin', 'LOBBY_1', 'Lobby 1')");
		List<Tuple<String, Integer>> lobbies=GennsGym.getDatabaseHandle().getLobbysAndCounts();
		// GYM_TEST, on the server row of type 1, is not listed; LOBBY_2 with no players comes
		// before LOBBY_1 with its two.
		assertEquals("LOBBY_2=0,LOBBY_1=2", lobbies.stream().map(t -> t.first+"="+t.second).collect(Collectors.joining(",")));
	}
}
