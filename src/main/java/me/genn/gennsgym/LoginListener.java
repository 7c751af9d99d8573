package me.genn.gennsgym;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Caps logins at maxNormalPlayers, with vipSlots extra seats for VIPs. A player who recently quit
 * holds a seat for 90 seconds.
 */
public class LoginListener implements Listener
{

	GennsGym plugin;
	Map<String, Long> recentlyQuit;
	int maxNormalPlayers;
	int vipSlots;
	
	public LoginListener(GennsGym plugin, YamlConfiguration config)
	{
		this.plugin=plugin;
		recentlyQuit=new HashMap<String, Long>();
		// The defaults are 60 normal players and 20 VIP slots, so at most 80 players are counted.
		maxNormalPlayers=config.getInt("vips.max-normal-players", 60);
		vipSlots=config.getInt("vips.vip-slots", 20);
		
	}
	
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onLogin(final PlayerLoginEvent event)
	{
		
		// Ops and holders of GennsGym.ignorecap are allowed before the ban and whitelist check
		// below.
		if (event.getPlayer().isOp() || event.getPlayer().hasPermission("GennsGym.ignorecap"))
		{
			event.allow();
			// setPlayerServer runs 20 ticks later, which is one second at the normal tick rate,
			// after the login has completed.
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
			{
				public void run()
				{
					plugin.setPlayerServer(event.getPlayer());
				}
			}, 20L);
			return;
		}
		
		// Ban and whitelist refusals are left untouched.
		if (event.getResult()==PlayerLoginEvent.Result.KICK_BANNED || event.getResult()==PlayerLoginEvent.Result.KICK_WHITELIST) return;
			
		// Special case: if player quit recently we will let them in over the cap.
		if (recentlyQuit.containsKey(event.getPlayer().getName()))
		{
			event.allow();
			// Logging back in uses up the held seat.
			recentlyQuit.remove(event.getPlayer().getName());
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
			{
				public void run()
				{
					plugin.setPlayerServer(event.getPlayer());
				}
			}, 20L);
			return;
		}
		
		int playersOnline=Bukkit.getOnlinePlayers().size();
		// Check whether recently quit players are still in their grace period, and if they are count them towards player cap just like normal players.
		Iterator<String> iter=recentlyQuit.keySet().iterator();
		while (iter.hasNext())
		{
			String playerName=iter.next();
			long quitTime=recentlyQuit.get(playerName);
			// Quits older than 90000 ms are dropped, and newer ones count as online. Example: 55
			// online plus 5 recent quits gives 60, which meets the default cap.
			if (quitTime+90000L<System.currentTimeMillis()) iter.remove();
			else playersOnline++;
		}
		
		if (playersOnline>=maxNormalPlayers)
		{
			// Lower-cased to match the names added to plugin.vips below.
			final String playerName=event.getPlayer().getName().toLowerCase();
			// With the defaults, 60 to 79 counted players leaves only VIP slots, and 80 or more
			// refuses everyone.
			if (playersOnline>=maxNormalPlayers+vipSlots)
			{
				// There are no available player slots for this player at all not even VIP.
				event.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full.");
			}
			else if (plugin.vips!=null && plugin.vips.contains(playerName))
			{
				// VIP player
				event.allow();
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
				{
					public void run()
					{
						plugin.setPlayerServer(event.getPlayer());
					}
				}, 20L);
			}
			else
			{
				// Normal player on a full server, this player could be a VIP, check for their VIP status and try to allow them in next time
				event.disallow(PlayerLoginEvent.Result.KICK_FULL, "The server is full, but there are Patron slots available.");
				// This lookup cannot change the current login. A positive result only lets the
				// player in on a later attempt.
				GennsGym.isVIP(playerName, new GennsGym.VIPCallback()
				{
					public void callback(boolean isVIP)
					{
						if (isVIP)
						{
							plugin.vips.add(playerName);
						}
					}
				});
			}
		}
		else
		{
			event.allow();
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
			{
				public void run()
				{
					plugin.setPlayerServer(event.getPlayer());
				}
			}, 20L);
		}
		
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent event)
	{
		// The quit time is keyed by the exact name that onLogin checks.
		recentlyQuit.put(event.getPlayer().getName(), System.currentTimeMillis());
		plugin.delPlayerServer(event.getPlayer());
	}
	
	
	
	
}
