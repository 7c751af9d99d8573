/*
 * Cancels any kick whose reason contains "idling" in any letter case and sends that player to the
 * lobby; other kicks go ahead unchanged.
 */
package me.genn.gennsgym;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

public class KickListener implements Listener
{

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	void onKick(PlayerKickEvent event)
	{
		if (event.getReason().toLowerCase().contains("idling"))
		{
			event.setCancelled(true);
			GennsGym.sendPlayerToLobby(event.getPlayer());
		}
	}
	
}
