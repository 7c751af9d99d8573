/*
 * Starts a server on a thread of its own for tests: it recreates gennsgym_test from schema.sql,
 * seeds server 1, game 1 and the GYM_TEST bungee row, writes server.properties, db.yml and an
 * optional config.yml into a temporary folder, then registers TestMode as the running game mode.
 * Console lines go in through a pipe, and everything printed collects in one byte buffer; run,
 * await and mark use offsets into it so each check sees only what came after a point. The database
 * helpers open a fresh JDBC connection per call, and each waiting helper gives up after 15
 * seconds.
 */
package me.genn.gennsgym;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** The stand-in server running GennsGym against a test database that schema.sql makes, with game mode 1 on server GYM_TEST */
class Gym
{
	/**
	 * Tests read and write this database directly, not through the plugin's pool.
	 */
	static final String URL="jdbc:mysql://localhost/gennsgym_test";

	static class TestMode implements GameMode
	{
		/**
		 * Volatile because the server thread increments it while a test thread reads it in
		 * awaitTrue.
		 */
		volatile int gamesStarted=0;
		/**
		 * Id 1 matches the mindcrack_games row the constructor inserts.
		 */
		public int getGameModeId() { return 1; }
		public String getGameModeCode() { return "Tm"; }
		public String getGameModeName() { return "Test Games"; }
		public void startGame() { gamesStarted++; }
		public void endGame() {}
	}

	/** Test classes that share one server */
	abstract static class Shared
	{
		static Gym gym;

		@BeforeAll
		static void start() throws Exception
		{
			gym=new Gym(null);
		}

		@AfterAll
		static void stop() throws Exception
		{
			gym.stop();
		}
	}

	final TestMode mode=new TestMode();
	private final ByteArrayOutputStream output=new ByteArrayOutputStream();
	/**
	 * Connected in the constructor to the PipedInputStream the server reads as its console.
	 */
	private final PipedOutputStream console=new PipedOutputStream();
	private final Thread thread;

	Gym(String config) throws Exception
	{
		this(config, "gennsgym_test");
	}

	/** A fresh database and server; config is the config.yml to use, null for the plugin's own, and db the database that db.yml names */
	Gym(String config, String db) throws Exception
	{
		try (Connection c=DriverManager.getConnection("jdbc:mysql://localhost/", "root", ""); Statement s=c.createStatement())
		{
			// The test database is always dropped and recreated, whatever db names, so each Gym
			// starts from the schema alone.
			s.execute("DROP DATABASE IF EXISTS gennsgym_test");
			s.execute("CREATE DATABASE gennsgym_test");
			s.execute("USE gennsgym_test");
			// Statements are split on ";", so none in schema.sql may contain a semicolon of its
			// own.
			for (String sql : Files.readString(new File("src/main/resources/schema.sql").toPath()).split(";"))
			{
				if (!sql.isBlank()) s.execute(sql);
			}
		}
		execute("INSERT INTO mindcrack_servers (id, datacenter, type_id) VALUES (1, 'US', 1)");
		execute("INSERT INTO mindcrack_games (id, name) VALUES (1, 'Test Games')");
		execute("INSERT INTO bungee_server (server_name, display_name, address, server) VALUES ('GYM_TEST', 'Gym Test', 'localhost:25599', 1)");
		File folder=Files.createTempDirectory("gym").toFile();
		File data=new File(folder, "plugins/GennsGym");
		data.mkdirs();
		Files.writeString(new File(folder, "server.properties").toPath(), "server-ip=localhost\nserver-port=25599\n");
		// Only the plugin reads db; with gennsgym_none it points at a database that does not
		// exist.
		Files.writeString(new File(data, "db.yml").toPath(), "database:\n  host: localhost\n  user: root\n  pass: ''\n  db: "+db+"\ndatacenter: US\n");
		if (config!=null) Files.writeString(new File(data, "config.yml").toPath(), config);
		Server server=new Server(folder, new PipedInputStream(console), new PrintStream(output, true, StandardCharsets.UTF_8));
		thread=new Thread(() ->
		{
			try
			{
				server.run();
			}
			catch (Exception e)
			{
				// A failed run is printed and the thread ends, so a test then fails by timeout.
				e.printStackTrace();
			}
		});
		thread.start();
		// Startup must print "Done:" before the mode can be registered.
		await(0, "Done:");
		GennsGym.initializeGameMode(mode);
	}

	/** Sends a console line and returns what the server prints from then on, once it holds each expected text */
	String run(String line, String... expected) throws Exception
	{
		// The offset is taken before writing so none of this command's output is missed.
		int from=output.size();
		console.write((line+"\n").getBytes(StandardCharsets.UTF_8));
		console.flush();
		return await(from, expected);
	}

	String await(int from, String... expected) throws InterruptedException
	{
		long end=System.currentTimeMillis()+15000;
		while (true)
		{
			// Everything since from is returned, not only the matching text; with no expected
			// texts it returns at once.
			String printed=output.toString(StandardCharsets.UTF_8).substring(from);
			boolean all=true;
			for (String text : expected) all&=printed.contains(text);
			if (all) return printed;
			if (System.currentTimeMillis()>end) fail("Expected "+String.join(" and ", expected)+" in:\n"+printed);
			Thread.sleep(50);
		}
	}

	Player join(String name, String... permissions) throws Exception
	{
		// Permissions follow the name on the join line.
		run("join "+name+" "+String.join(" ", permissions), name+" joined the game");
		return Bukkit.getPlayerExact(name);
	}

	/** Joins once the player's settings and upgrades are loaded, which would otherwise replace what is set meanwhile */
	Player joinLoaded(String name) throws Exception
	{
		// The marker rows are inserted before joining so the load finds them; waiting for both
		// shows the load has finished.
		execute("INSERT INTO mindcrack_player_settings VALUES ('"+name+"', 'loaded', 1, NULL)");
		execute("INSERT INTO mindcrack_player_upgrades VALUES ('"+name+"', 'loaded')");
		Player player=join(name);
		awaitTrue(() -> GennsGym.hasUpgrade(player, "loaded") && GennsGym.getPlayerSettingInt(player, "loaded")==1, name+" loaded");
		return player;
	}

	static GennsGym plugin() throws Exception
	{
		// Reads the private static plugin field by reflection.
		Field field=GennsGym.class.getDeclaredField("plugin");
		field.setAccessible(true);
		return (GennsGym) field.get(null);
	}

	int mark()
	{
		return output.size();
	}

	void stop() throws Exception
	{
		// Sends stop without waiting for output, then gives the thread up to 20 seconds to end.
		run("stop");
		thread.join(20000);
	}

	boolean stopped(long millis) throws InterruptedException
	{
		// For servers that stop on their own, such as after endGame.
		thread.join(millis);
		return !thread.isAlive();
	}

	static void execute(String sql) throws Exception
	{
		try (Connection c=DriverManager.getConnection(URL, "root", ""); Statement s=c.createStatement())
		{
			s.execute(sql);
		}
	}

	/** The first column of each row, joined by commas */
	static String query(String sql) throws Exception
	{
		try (Connection c=DriverManager.getConnection(URL, "root", ""); Statement s=c.createStatement(); ResultSet rows=s.executeQuery(sql))
		{
			StringBuilder result=new StringBuilder();
			while (rows.next()) result.append(result.length()>0 ? "," : "").append(rows.getString(1));
			return result.toString();
		}
	}

	/** Waits until the query gives the expected rows */
	static void awaitQuery(String sql, String expected) throws Exception
	{
		long end=System.currentTimeMillis()+15000;
		String found=query(sql);
		while (!expected.equals(found) && System.currentTimeMillis()<end)
		{
			Thread.sleep(100);
			found=query(sql);
		}
		// The query text is the assertion message when the rows never match.
		assertEquals(expected, found, sql);
	}

	static void awaitTrue(BooleanSupplier condition, String what) throws InterruptedException
	{
		long end=System.currentTimeMillis()+15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis()>end) fail(what);
			Thread.sleep(50);
		}
	}

	/** What an asynchronous API call hands its callback */
	static <T> T value(Consumer<CompletableFuture<T>> call) throws Exception
	{
		CompletableFuture<T> future=new CompletableFuture<T>();
		// The call must complete the future, usually by passing f::complete as its callback;
		// otherwise get throws after 15 seconds.
		call.accept(future);
		return future.get(15, TimeUnit.SECONDS);
	}
}
