/*
 * Holds the list of watched players, each with a reason, who added them and when, and prints
 * entries to a command sender as coloured chat lines. The constructor takes the list from
 * GennsGym.getWatchlistSync, or starts with an empty list when that returns null. Adding and
 * removing change only this list.
 */
package me.genn.gennsgym;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Watchlist
{
	
	String linePrefix=ChatColor.DARK_RED+"[Watchlist] ";
	GennsGym plugin;
	List<WatchlistEntry> entries;
	
	public Watchlist(GennsGym plugin)
	{
		this.plugin=plugin;
		entries=GennsGym.getWatchlistSync();
		if (entries==null) entries=new ArrayList<WatchlistEntry>();
	}
	
	public void showFullWatchlist(CommandSender sender)
	{
		for (WatchlistEntry entry : entries)
		{
			showEntry(sender, entry);
		}
	}
	
	public boolean showOnlineWatchlist(CommandSender sender)
	{
		boolean shown=false;
		for (WatchlistEntry entry : entries)
		{
			// Only entries whose player is online right now are shown; a false return means
			// nothing was printed.
			if (Bukkit.getPlayerExact(entry.playerName)!=null)
			{
				showEntry(sender, entry);
				shown=true;
			}
		}
		return shown;
	}
	
	private void showEntry(CommandSender sender, WatchlistEntry entry)
	{
		sender.sendMessage(linePrefix+ChatColor.RED+entry.playerName+ChatColor.YELLOW+": "+entry.reason+ChatColor.GOLD+" (added by "+entry.addedBy+", "+entry.addedDate+")");
	}
	
	public void addToWatchlist(String playerName, String reason, String addedBy)
	{
		WatchlistEntry entry=new WatchlistEntry();
		entry.playerName=playerName;
		entry.reason=reason;
		entry.addedBy=addedBy;
		// Stored as an abbreviated English month and day, with no year.
		entry.addedDate=new SimpleDateFormat("MMM d", Locale.ENGLISH).format(new Date());
		entries.add(entry);
	}
	
	public void removeFromWatchlist(String playerName)
	{
		Iterator<WatchlistEntry> iter=entries.iterator();
		while (iter.hasNext())
		{
			// Matches names without regard to case and removes every matching entry, not just the
			// first.
			if (iter.next().playerName.equalsIgnoreCase(playerName)) iter.remove();
		}
	}
	
}
