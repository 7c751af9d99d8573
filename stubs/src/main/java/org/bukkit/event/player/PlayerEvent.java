/* Stand-in for the Bukkit server's PlayerEvent: an event about one player; only a kick can be cancelled. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent
{
	private final Player player;

	protected PlayerEvent(Player player)
	{
		this.player=player;
	}

	public Player getPlayer()
	{
		return player;
	}

	/**
	 * Always false in this stub, unlike Bukkit, whose PlayerEvent has no isCancelled.
	 */
	public boolean isCancelled()
	{
		return false;
	}
}
