/*
 * Plain record of one watchlist line: the player, the reason, who added it, and the date as text.
 */
package me.genn.gennsgym;

public class WatchlistEntry
{
	
	public String playerName;
	public String reason;
	public String addedBy;
	public String addedDate;
	
}
