/*
 * Keeps each online player's settings in memory, keyed by the lowercased player name. On join, and
 * for players already online at construction, settings are fetched from the plugin on an async
 * task. They are then stored by a task on the main thread, replacing any entry present. Quitting
 * drops the entry, and getters return NO_VALUE or null when either the player or the setting is
 * missing.
 */
package me.genn.gennsgym;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Settings implements Listener
{
	/**
	 * Sentinel for an int with no value; PlayerSettings uses it too.
	 */
	public static int NO_VALUE=Integer.MIN_VALUE;
	
	private Map<String, PlayerSettings> settings;
	private GennsGym plugin;
	
	public Settings(GennsGym plugin)
	{
		this.settings=new HashMap<String, PlayerSettings>();
		this.plugin=plugin;
		
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		
		// Players already online never fire a join event for this listener, so their settings are
		// loaded here.
		for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()]))
		{
			loadSettings(player);
		}
		
	}
	
	public int getSettingInt(Player player, String setting)
	{
		PlayerSettings s=settings.get(player.getName().toLowerCase());
		return s!=null ? s.getSettingInt(setting.toLowerCase()) : NO_VALUE;
	}
	
	public String getSettingString(Player player, String setting)
	{
		PlayerSettings s=settings.get(player.getName().toLowerCase());
		return s!=null ? s.getSettingString(setting.toLowerCase()) : null;
	}
	
	public void setSetting(Player player, String setting, int value)
	{
		PlayerSettings s=settings.get(player.getName().toLowerCase());
		if (s==null)
		{
			s=new PlayerSettings();
			settings.put(player.getName().toLowerCase(), s);
		}
		// The setting name is lowercased inside PlayerSettings, matching the lowercasing done by
		// the getters above.
		s.setSettingInt(setting, value);
	}
	
	public void setSetting(Player player, String setting, String value)
	{
		PlayerSettings s=settings.get(player.getName().toLowerCase());
		if (s==null)
		{
			s=new PlayerSettings();
			settings.put(player.getName().toLowerCase(), s);
		}
		s.setSettingString(setting, value);
	}
	
	/**
	 * At LOWEST priority loading starts before other join handlers run, but the data arrives
	 * later, so getters may still return NO_VALUE or null during the join itself.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	void onJoin(PlayerJoinEvent event)
	{
		loadSettings(event.getPlayer());
	}
	
	private void loadSettings(final Player player)
	{
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable()
		{
			public void run()
			{
				// This lookup runs off the main thread, and a null result leaves any existing
				// entry untouched.
				PlayerSettings s=plugin.getPlayerSettings(player);
				if (s!=null) setSettings(player, s);
			}
		});
	}
	
	private void setSettings(final Player player, final PlayerSettings playerSettings)
	{
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
		{
			public void run()
			{
				settings.put(player.getName().toLowerCase(), playerSettings);
			}
		});
	}
	
	/**
	 * At HIGHEST priority the entry is removed after lower-priority quit handlers have had a
	 * chance to read it.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	void onQuit(PlayerQuitEvent event)
	{
		settings.remove(event.getPlayer().getName().toLowerCase());
	}

}
