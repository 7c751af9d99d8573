/* Stand-in for the Bukkit server: loads the plugins on its classpath, runs their tasks and events on one main thread,
   and reads console lines from standard input:
     <command> [args...]            run as the console
     join <name> [permission...]    a player logs in (the permission "op" makes an op)
     quit <name>, sneak <name>, kick <name> <reason...>
     as <name> <command> [args...]  a player runs a command
     stop
   It prints what players would see, colours stripped. Its address comes from server-ip and server-port in server.properties. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Here Server is a class that also runs the console loop, whereas in Bukkit it is an interface
 * implemented by the server software.
 */
public class Server
{
	private final File folder;
	private final InputStream in;
	private final PrintStream out;
	private final Properties properties=new Properties();
	private final BukkitScheduler scheduler=new BukkitScheduler();
	private final PluginManager pluginManager=new PluginManager();
	private final Messenger messenger=new Messenger();
	private final World world=new World("world");
	private final List<JavaPlugin> plugins=new ArrayList<JavaPlugin>();
	private final List<Player> players=new CopyOnWriteArrayList<Player>();
	private final CommandSender console=new CommandSender()
	{
		public void sendMessage(String message)
		{
			out.println(ChatColor.stripColor(message));
		}

		public String getName()
		{
			return "CONSOLE";
		}
	};

	public Server(File folder, InputStream in, PrintStream out) throws IOException
	{
		this.folder=folder;
		this.in=in;
		this.out=out;
		File file=new File(folder, "server.properties");
		if (file.exists())
		{
			try (FileReader reader=new FileReader(file))
			{
				properties.load(reader);
			}
		}
		Bukkit.setServer(this);
	}

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
		new Server(new File("."), System.in, System.out).run();
		System.exit(0);
	}

	/** Loads and enables the plugins, runs until stop, the end of the input or shutdown(), then disables them */
	public void run() throws Exception
	{
		plugins.addAll(JavaPlugin.loadPlugins(this, folder));
		for (JavaPlugin plugin : plugins) plugin.onLoad();
		for (JavaPlugin plugin : plugins) plugin.setEnabled(true);
		Thread reader=new Thread(() ->
		{
			try (BufferedReader lines=new BufferedReader(new InputStreamReader(in)))
			{
				for (String line=lines.readLine(); line!=null; line=lines.readLine())
				{
					final String command=line;
					scheduler.runTask(null, () -> console(command));
				}
			}
			catch (IOException e)
			{
				Logger.getLogger("Server").log(Level.WARNING, "Console closed", e);
			}
			scheduler.runTask(null, this::shutdown);
		}, "Console");
		reader.setDaemon(true);
		reader.start();
		out.println("Done: "+plugins.size()+" plugin(s) enabled");
		scheduler.mainLoop();
		for (int i=plugins.size()-1; i>=0; i--) plugins.get(i).setEnabled(false);
		out.println("Server stopped");
	}

	private void console(String line)
	{
		String[] words=line.trim().split(" +");
		String rest=words.length>2 ? line.trim().split(" +", 3)[2] : "";
		if (words[0].isEmpty()) return;
		if (words[0].equalsIgnoreCase("stop"))
		{
			shutdown();
			return;
		}
		if (words[0].equalsIgnoreCase("join") && words.length>1)
		{
			join(words[1], new HashSet<String>(Arrays.asList(words).subList(2, words.length)));
			return;
		}
		if (!Arrays.asList("quit", "sneak", "kick", "as").contains(words[0].toLowerCase()) || words.length<2)
		{
			dispatchCommand(console, line.trim());
			return;
		}
		Player player=getPlayerExact(words[1]);
		if (player==null) out.println("No player "+words[1]+" is online");
		else if (words[0].equalsIgnoreCase("quit")) quit(player);
		else if (words[0].equalsIgnoreCase("sneak")) pluginManager.callEvent(new PlayerToggleSneakEvent(player, true));
		else if (words[0].equalsIgnoreCase("kick")) kick(player, rest);
		else dispatchCommand(player, rest);
	}

	private void join(String name, Set<String> permissions)
	{
		Player player=new OnlinePlayer(name, permissions);
		PlayerLoginEvent login=new PlayerLoginEvent(player);
		pluginManager.callEvent(login);
		if (login.getResult()!=PlayerLoginEvent.Result.ALLOWED)
		{
			out.println(name+" could not log in: "+ChatColor.stripColor(login.getKickMessage()));
			return;
		}
		players.add(player);
		out.println(name+" joined the game");
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	private void quit(Player player)
	{
		pluginManager.callEvent(new PlayerQuitEvent(player));
		players.remove(player);
		out.println(player.getName()+" left the game");
	}

	private void kick(Player player, String reason)
	{
		PlayerKickEvent kick=new PlayerKickEvent(player, reason);
		pluginManager.callEvent(kick);
		if (kick.isCancelled()) return;
		out.println(player.getName()+" was kicked: "+reason);
		quit(player);
	}

	/** Runs a plugin's command, or prints any other command as run */
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		String[] words=commandLine.trim().split(" +");
		String[] args=Arrays.copyOfRange(words, 1, words.length);
		for (JavaPlugin plugin : plugins)
		{
			if (plugin.execute(sender, words[0], args)) return true;
		}
		// An unknown command is only printed here, whereas Bukkit tells the sender that it is
		// unknown; both return false.
		out.println("["+sender.getName()+" ran] "+commandLine);
		return false;
	}

	public void shutdown()
	{
		scheduler.stop();
	}

	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public Messenger getMessenger()
	{
		return messenger;
	}

	public String getIp()
	{
		return properties.getProperty("server-ip", "");
	}

	public int getPort()
	{
		return Integer.parseInt(properties.getProperty("server-port", "25565").trim());
	}

	public CommandSender getConsoleSender()
	{
		return console;
	}

	public World getWorld(String name)
	{
		// Only the single world named "world" exists here, and any other name gives null; Bukkit
		// returns any loaded world by name.
		return world.getName().equals(name) ? world : null;
	}

	public Collection<Player> getOnlinePlayers()
	{
		// Returns a modifiable copy taken at the time of the call, whereas Bukkit returns an
		// unmodifiable live view of the online players.
		return new ArrayList<Player>(players);
	}

	public Player getPlayerExact(String name)
	{
		for (Player player : players)
		{
			if (player.getName().equalsIgnoreCase(name)) return player;
		}
		return null;
	}

	/** The player of that name, else the one whose name starts with it and is shortest */
	public Player getPlayer(String name)
	{
		Player found=getPlayerExact(name);
		for (Player player : players)
		{
			if (found==null || player.getName().length()<found.getName().length())
			{
				if (player.getName().toLowerCase().startsWith(name.toLowerCase())) found=player;
			}
		}
		return found;
	}

	public void broadcastMessage(String message)
	{
		out.println("[broadcast] "+ChatColor.stripColor(message));
	}

	private class OnlinePlayer implements Player
	{
		private final String name;
		private final Set<String> permissions;
		private final PlayerInventory inventory=new PlayerInventory();
		private final Inventory enderChest=new Inventory(27);

		OnlinePlayer(String name, Set<String> permissions)
		{
			this.name=name;
			this.permissions=permissions;
		}

		public String getName()
		{
			return name;
		}

		public boolean isOp()
		{
			// Op status comes from holding the permission "op" here, not from the server's list of
			// operators as in Bukkit.
			return permissions.contains("op");
		}

		public boolean hasPermission(String permission)
		{
			return isOp() || permissions.contains(permission);
		}

		public void sendMessage(String message)
		{
			out.println("[to "+name+"] "+ChatColor.stripColor(message));
		}

		public void playSound(Location location, String sound, float volume, float pitch)
		{
			out.println("[sound to "+name+"] "+sound);
		}

		public Location getLocation()
		{
			// Always the same spot in the one world here, whereas Bukkit gives the player's real
			// position.
			return new Location(world, 0.5, 64, 0.5, 0f, 0f);
		}

		/** Prints the message as the UTF strings it holds */
		public void sendPluginMessage(Plugin source, String channel, byte[] message)
		{
			if (!messenger.isOutgoingChannelRegistered(channel)) throw new IllegalArgumentException("Channel "+channel+" is not registered");
			StringBuilder text=new StringBuilder();
			DataInputStream data=new DataInputStream(new ByteArrayInputStream(message));
			try
			{
				while (data.available()>0) text.append(' ').append(data.readUTF());
			}
			catch (IOException e)
			{
				text.append(" (not UTF strings)");
			}
			out.println("["+name+" -> "+channel+"]"+text);
		}

		public int getLevel()
		{
			// Level and experience are fixed at 0 here, unlike Bukkit, which reports the player's
			// own values.
			return 0;
		}

		public float getExp()
		{
			return 0f;
		}

		public PlayerInventory getInventory()
		{
			return inventory;
		}

		public Inventory getEnderChest()
		{
			return enderChest;
		}
	}
}
