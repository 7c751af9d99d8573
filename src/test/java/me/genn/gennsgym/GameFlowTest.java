/*
 * Each test builds its own Gym, so a freshly recreated database and its own server, and stops it
 * at the end; the tests cover the countdown, gold for time played, status reporting while enabled
 * and after disabling, running against a database that does not exist, and the end of a game.
 * Where the check is that something does not happen, a fixed sleep stands in for polling.
 */
package me.genn.gennsgym;

import static me.genn.gennsgym.Gym.awaitQuery;
import static me.genn.gennsgym.Gym.awaitTrue;
import static me.genn.gennsgym.Gym.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** A game from countdown to end, the server's status, and a server without its database; each test on a server of its own */
class GameFlowTest
{
	@Test
	void countdownRestartsWithoutEnoughPlayersUntilStopped() throws Exception
	{
		Gym gym=new Gym(null);
		int from=gym.mark();
		// With no one online the one-second countdown ends in NOT ENOUGH PLAYERS and starts over
		// from 10.
		GennsGym.startCountdown(1, 1);
		gym.await(from, "GAME STARTS IN 1 SECONDS!\n[broadcast] NOT ENOUGH PLAYERS!\n[broadcast] GAME STARTS IN 10 SECONDS!");
		GennsGym.stopCountdown();
		from=gym.mark();
		gym.join("Ned");
		Thread.sleep(6000);
		// After stopCountdown a player joining starts nothing; await with no expected text returns
		// the output at once.
		assertFalse(gym.await(from).contains("GAME STARTS"));
		assertEquals(0, gym.mode.gamesStarted);
		gym.stop();
	}

	@Test
	void gameStartsWithEnoughPlayersAndTimePlayedEarnsGold() throws Exception
	{
		// The config pays 6000 gold a minute and turns off statistics other than XP.
		Gym gym=new Gym("gold-per-minute: 6000\nstats-enabled: false\n");
		gym.join("Pat");
		gym.join("Quin");
		GennsGym.startCountdown(1, 2);
		awaitTrue(() -> gym.mode.gamesStarted==1, "game started");
		Thread.sleep(1200);
		gym.run("quit Pat", "Pat left the game");
		// 6000 gold a minute is 100 a second, given in stacks of at most 64
		awaitQuery("SELECT SUM(amount) % 100 = 0 AND MAX(amount) = 64 FROM mindcrack_item_queue WHERE player_name='Pat' AND item='lobby_gold'", "1");
		// Pays Quin, who is still online, in the same way Pat was paid on quitting.
		GennsGym.giveGoldForTimePlayedAll();
		awaitQuery("SELECT SUM(amount) % 100 = 0 AND MAX(amount) = 64 FROM mindcrack_item_queue WHERE player_name='Quin' AND item='lobby_gold'", "1");
		// with stats-enabled false only XP statistics are kept
		GennsGym.registerStatistic("f_total", StatisticType.TOTAL);
		GennsGym.registerStatistic("f_xp", StatisticType.XP);
		GennsGym.updateStatistic("Ray", "f_total", 1);
		GennsGym.updateStatistic("Ray", "f_xp", 1);
		awaitQuery("SELECT GROUP_CONCAT(s.code) FROM gym_stat_values v JOIN gym_stats s USING (stat_id) WHERE v.player_name='Ray'", "f_xp");
		gym.stop();
	}

	@Test
	void statusIsReportedUntilDisabled() throws Exception
	{
		Gym gym=new Gym(null);
		gym.join("Sol");
		GennsGym.setServerStatus("In Game");
		GennsGym.setServerJoinable(false);
		// The status row holds the set status, joinable 0, one player online and game id 1.
		awaitQuery("SELECT CONCAT_WS('/', status, joinable, players_online, game_id) FROM mindcrack_status", "In Game/0/1/1");
		GennsGym.addGold("Sol", 3, "end");
		GennsGym plugin=Gym.plugin();
		// The plugin is disabled from a task the Bukkit scheduler runs on the server's main
		// thread.
		Bukkit.getScheduler().runTask(plugin, () -> plugin.setEnabled(false));
		awaitTrue(() -> !GennsGym.getDatabaseConnectionPool().isConnected(), "pool closed");
		assertEquals("", query("SELECT * FROM mindcrack_status"));
		// Disabling removes the status row, and gold added just before it is still written.
		assertEquals("3", query("SELECT gold FROM mindcrack_gold WHERE player_name='Sol'"));
		// the status timer is cancelled: a row put back stays as it is, though the pool could reconnect
		GennsGym.getDatabaseConnection();
		Gym.execute("INSERT INTO mindcrack_status (server_name, game_id, status) VALUES ('GYM_TEST', 1, 'Offline')");
		Thread.sleep(12000);
		assertEquals("Offline", query("SELECT status FROM mindcrack_status"));
		gym.stop();
	}

	@Test
	void withoutItsDatabaseTheServerStillKeepsSettingsAndSendsPlayers() throws Exception
	{
		// db.yml names gennsgym_none, which is never created, so the plugin has no database while
		// the tests still use gennsgym_test.
		Gym gym=new Gym(null, "gennsgym_none");
		Player ned=gym.join("Ned");
		gym.run("as Ned female", "[to Ned] You are now marked as being female!");
		assertEquals(1, GennsGym.getPlayerSettingInt(ned, "isfemale"));
		gym.run("gymxp Ned 40", "Gave 40 xp to Ned");
		// Without a database the lookup prints null, and setcap reports access control as not
		// enabled.
		gym.run("getplayerserver Ned", "Server 'null' for player 'Ned'");
		gym.run("setcap 1 1", "Access control is not enabled.");
		gym.run("as Ned lobby", "[Ned -> BungeeCord] Connect LOBBY_1");
		// a minute played earns gold, with no VIP list to look Ned up in
		Gym.plugin().joinTime.put("Ned", System.currentTimeMillis()-60000);
		GennsGym.giveGoldForTimePlayedAll();
		assertFalse(GennsGym.isVIP("Ned"));
		gym.stop();
	}

	@Test
	void endGameSendsSneakersThenEveryoneAndShutsDown() throws Exception
	{
		Gym gym=new Gym(null);
		gym.join("Sid");
		gym.join("Tom");
		GennsGym.endGame();
		String printed=gym.run("sneak Sid\nsneak Sid\nsneak Tom", "[Tom -> BungeeCord] Connect LOBBY_1");
		// Sid sneaks twice but is sent only once.
		assertEquals(1, printed.split("Sid -> BungeeCord").length-1);
		int from=gym.mark();
		GennsGym.addGold("Tom", 2, "end");
		// After endGame the server stops by itself, within 30 seconds here.
		assertTrue(gym.stopped(30000));
		String end=gym.await(from, "Server stopped");
		assertTrue(end.contains("[Sid -> BungeeCord] Connect LOBBY_1") && end.contains("[Tom -> BungeeCord] Connect LOBBY_1"));
		// Gold added after endGame is written before shutdown.
		assertEquals("2", query("SELECT gold FROM mindcrack_gold WHERE player_name='Tom'"));
	}
}
