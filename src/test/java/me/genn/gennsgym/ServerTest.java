/*
 * Tests what the plugin does on its own when player events happen. An idle kick becomes a move to
 * the lobby, while any other kick goes through. Joining loads the stored settings and upgrades
 * from the database. Gold is written to the database by the update queue, either in the background
 * or at once when forced.
 */
package me.genn.gennsgym;

import static me.genn.gennsgym.Gym.awaitQuery;
import static me.genn.gennsgym.Gym.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** What the plugin does by itself on player events, and the update queue */
class ServerTest extends Gym.Shared
{
	@Test
	void idleKickSendsToLobbyInstead() throws Exception
	{
		gym.join("Kim");
		// An idling reason should only send a Connect to LOBBY_1, keeping Kim online.
		String printed=gym.run("kick Kim You have been idling for too long", "[Kim -> BungeeCord] Connect LOBBY_1");
		assertFalse(printed.contains("was kicked"));
		assertTrue(Bukkit.getPlayerExact("Kim")!=null);
		gym.run("kick Kim Cheating", "Kim was kicked: Cheating", "Kim left the game");
	}

	@Test
	void joinLoadsSettingsAndUpgrades() throws Exception
	{
		// Each row fills either the number or the text column, leaving the other NULL.
		Gym.execute("INSERT INTO mindcrack_player_settings VALUES ('Sam', 'KitChoice', 4, NULL), ('Sam', 'Title', NULL, 'Champ')");
		Gym.execute("INSERT INTO mindcrack_player_upgrades VALUES ('Sam', 'wings')");
		Player sam=gym.join("Sam");
		awaitTrue(() -> GennsGym.hasUpgrade(sam, "wings"), "upgrade loaded");
		awaitTrue(() -> GennsGym.getPlayerSettingInt(sam, "KitChoice")==4, "setting KitChoice loaded");
		// Stored as 'Title' but read as 'title', so the lookup has to ignore case.
		assertTrue("Champ".equals(GennsGym.getPlayerSettingString(sam, "title")));
	}

	@Test
	void updateQueueIsWrittenInTheBackgroundOrAtOnce() throws Exception
	{
		GennsGym.addGold("Uma", 5, "test");
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Uma'", "5");
		GennsGym.updateRushMode();
		GennsGym.addGold("Uma", 5, "test");
		GennsGym.forceRunUpdates();
		// 5 from the first write plus 5 more gives 10.
		awaitQuery("SELECT gold FROM mindcrack_gold WHERE player_name='Uma'", "10");
	}
}
