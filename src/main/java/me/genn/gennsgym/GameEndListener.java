/*
 * Sends a player to the lobby the first time they start sneaking, and ignores that player's later
 * sneaks.
 */
package me.genn.gennsgym;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class GameEndListener implements Listener
{

	GennsGym plugin;
	/**
	 * Names are never removed here, so each name triggers at most once.
	 */
	List<String> leaving=new ArrayList<String>();
	
	public GameEndListener(GennsGym plugin)
	{
		this.plugin=plugin;
	}
	
	@EventHandler
	public void onSneak(PlayerToggleSneakEvent event)
	{
		if (event.isSneaking() && !leaving.contains(event.getPlayer().getName()))
		{
			leaving.add(event.getPlayer().getName());
			GennsGym.sendPlayerToLobby(event.getPlayer());
		}
	}
	
	
}
