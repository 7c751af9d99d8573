/*
 * Bukkit listener that, on each player quit, passes the leaving player to the static
 * GennsGym.giveGoldForTimePlayed.
 */
package me.genn.gennsgym;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayTimeListener implements Listener
{
	
	GennsGym plugin;
	
	public PlayTimeListener(GennsGym plugin)
	{
		this.plugin=plugin;
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent event)
	{
		GennsGym.giveGoldForTimePlayed(event.getPlayer());
	}
	
}
