/* Stand-in for the Bukkit server's PlayerKickEvent: a player is about to be kicked, unless a listener cancels it. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent
{
	private final String reason;
	private boolean cancelled;

	public PlayerKickEvent(Player player, String reason)
	{
		super(player);
		this.reason=reason;
	}

	public String getReason()
	{
		return reason;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled=cancelled;
	}
}
