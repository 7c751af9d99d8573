/*
 * Tracks which named upgrades each player has, keyed by the lowercased player name. Sets are
 * loaded at construction for players already online and again on each join. The plugin is queried
 * on an async task, and the result is then stored by a task on the main thread, replacing any set
 * already present. Callers read the result with hasUpgrade and change it with addUpgrade and
 * removeUpgrade.
 */
package me.genn.gennsgym;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class Upgrades implements Listener
{
	
	Map<String, Set<String>> upgrades;
	GennsGym plugin;

	public Upgrades(GennsGym plugin)
	{
		this.plugin=plugin;
		upgrades=new HashMap<String, Set<String>>();
		
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		
		for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()]))
		{
			loadUpgrades(player);
		}
	}
	
	public boolean hasUpgrade(Player player, String upgrade)
	{
		// Upgrade names are matched exactly, with case mattering, and an unknown player returns
		// false.
		return upgrades.containsKey(player.getName().toLowerCase()) ? upgrades.get(player.getName().toLowerCase()).contains(upgrade) : false;
	}
	
	public void addUpgrade(Player player, String upgrade)
	{
		Set<String> set=upgrades.get(player.getName().toLowerCase());
		if (set==null)
		{
			set=new HashSet<String>();
			upgrades.put(player.getName().toLowerCase(), set);
		}
		// Adding an upgrade the player already has changes nothing.
		set.add(upgrade);
	}
	
	public void removeUpgrade(Player player, String upgrade)
	{
		Set<String> set=upgrades.get(player.getName().toLowerCase());
		// An unknown player gets an empty set here, so hasUpgrade still returns false afterwards.
		if (set==null)
		{
			set=new HashSet<String>();
			upgrades.put(player.getName().toLowerCase(), set);
		}
		set.remove(upgrade);
	}
	
	/**
	 * Until the main-thread store below runs, a joining player has only the upgrades added to them
	 * in the meantime.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	void onJoin(PlayerJoinEvent event)
	{
		loadUpgrades(event.getPlayer());
	}
	
	private void loadUpgrades(final Player player)
	{
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable()
		{
			public void run()
			{
				Set<String> upgradeSet=plugin.getPlayerUpgrades(player);
				// A null result keeps the current set; a non-null one replaces it, including
				// upgrades added before loading finished.
				if (upgradeSet != null) setUpgrades(player, upgradeSet);
			}
		});
	}
	
	private void setUpgrades(final Player player, final Set<String> upgradeSet)
	{
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
		{
			public void run()
			{
				// The set returned by the plugin is stored as the same object, so later addUpgrade
				// and removeUpgrade calls change that set.
				upgrades.put(player.getName().toLowerCase(), upgradeSet);
			}
		});
	}
	
	
	
}
