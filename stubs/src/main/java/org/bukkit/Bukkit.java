/* Stand-in for the Bukkit server's API: the static calls that GennsGym makes, handed on to the one running Server. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
	private static Server server;

	private Bukkit()
	{}

	static void setServer(Server running)
	{
		server=running;
	}

	public static BukkitScheduler getScheduler()
	{
		return server.getScheduler();
	}

	public static PluginManager getPluginManager()
	{
		return server.getPluginManager();
	}

	public static void broadcastMessage(String message)
	{
		server.broadcastMessage(message);
	}

	public static Collection<Player> getOnlinePlayers()
	{
		return server.getOnlinePlayers();
	}

	public static Player getPlayerExact(String name)
	{
		return server.getPlayerExact(name);
	}

	public static Player getPlayer(String name)
	{
		return server.getPlayer(name);
	}

	public static OfflinePlayer getOfflinePlayer(String name)
	{
		Player player=server.getPlayerExact(name);
		// An offline name gives an OfflinePlayer here that knows only its name; Bukkit's also
		// carries a UUID and the player's saved data.
		return player!=null ? player : () -> name;
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		return server.dispatchCommand(sender, commandLine);
	}

	public static CommandSender getConsoleSender()
	{
		return server.getConsoleSender();
	}

	public static World getWorld(String name)
	{
		return server.getWorld(name);
	}

	public static void shutdown()
	{
		server.shutdown();
	}
}
