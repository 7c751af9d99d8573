/* Stand-in for the Bukkit server's PlayerLoginEvent: a player asks to log in, and listeners allow or refuse. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent
{
	public enum Result
	{
		/**
		 * This stub has no KICK_OTHER, unlike Bukkit's Result.
		 */
		ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST
	}

	private Result result=Result.ALLOWED;
	private String message="";

	public PlayerLoginEvent(Player player)
	{
		super(player);
	}

	public Result getResult()
	{
		return result;
	}

	public String getKickMessage()
	{
		return message;
	}

	public void allow()
	{
		result=Result.ALLOWED;
		message="";
	}

	public void disallow(Result result, String message)
	{
		this.result=result;
		this.message=message;
	}
}
