package me.genn.gennsgym;

import static me.genn.gennsgym.Gym.awaitQuery;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LoginListener, each test on a server of its own, so that no one else counts towards the cap */
class LoginTest
{
	Gym gym;

	@BeforeEach
	void start() throws Exception
	{
		gym=new Gym(null);
	}

	@AfterEach
	void stop() throws Exception
	{
		gym.stop();
	}

	@Test
	void loginIsCappedAndThePlayerServerKept() throws Exception
	{
		gym.run("setcap 1 1", "Player cap set to 1, with 1 extra slots for patrons.");
		gym.join("Ada");
		awaitQuery("SELECT CONCAT(server_name, '/', display_name) FROM player_server WHERE player_name='Ada'", "GYM_TEST/Gym Test");
		// With the cap of 1 reached, a non-VIP is told that patron slots remain.
		gym.run("join Ben", "Ben could not log in: The server is full, but there are Patron slots available.");
		gym.run("quit Ada", "Ada left the game");
		awaitQuery("SELECT COUNT(*) FROM player_server WHERE player_name='Ada'", "0");
		// no server of game mode 2 is online to write
		assertFalse(GennsGym.getDatabaseHandle().setPlayerServer("Ada", 2, "US"));
	}

	@Test
	void vipSlotsGraceAndOpsPassTheCap() throws Exception
	{
		gym.run("setcap 1 1", "Player cap set to 1");
		gym.join("Ada");
		// The VIP row is written, but the cache does not hold it yet.
		gym.run("vip Vic add 5", "Added 5 VIP days for player Vic.");
		// not yet in the VIP cache: refused, and let in next time
		gym.run("join Vic", "Vic could not log in: The server is full, but there are Patron slots available.");
		Gym.awaitTrue(() -> GennsGym.isVIP("Vic"), "Vic in the VIP cache");
		// Vic takes the one patron slot, and Ben is still refused.
		String printed=gym.run("join Ben\njoin Vic", "Vic joined the game");
		assertFalse(printed.contains("Ben joined"));
		// With both slots used the message no longer mentions patrons.
		gym.run("join Zoe", "Zoe could not log in: The server is full.");
		gym.join("Opal", "op");
		gym.join("Ian", "GennsGym.ignorecap");
		gym.run("quit Ada", "Ada left the game");
		gym.join("Ada");
		// Ada gets back in right after leaving. That makes 4 rows: Vic, Opal, Ian and Ada.
		awaitQuery("SELECT COUNT(*) FROM player_server", "4");
	}
}
