/*
 * Runs a pre-game countdown on its own thread and announces the time left to every player through
 * tasks queued on the main server thread. When the countdown ends it goes back to the main thread:
 * it either starts the game mode or announces that there are too few players and begins a fresh
 * countdown of the same length. The constructor starts the first countdown, and stopTimer flags
 * only the current one.
 */
package me.genn.gennsgym;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class CountdownTimer
{
	
	GennsGym plugin;
	GameMode gameMode;
	int seconds;
	int minPlayers;
	Countdown countdown;
	
	
	public CountdownTimer(GennsGym plugin, GameMode gameMode, int seconds, int minPlayers)
	{
		this.plugin=plugin;
		this.gameMode=gameMode;
		this.seconds=seconds;
		this.minPlayers=minPlayers;
		
		// Counting begins as soon as the object is built, so callers make no separate start call.
		startTimer();
	}
	
	void startTimer()
	{
		// Each start replaces countdown, so stopTimer reaches only the most recently started run.
		countdown=new Countdown();
		Thread thread=new Thread(countdown);
		thread.start();
	}
	
	public void stopTimer()
	{
		countdown.stop();
	}
	
	void broadcastTimeRemaining(final int remainingSeconds)
	{
		// The announcement is queued onto the main server thread rather than sent from the
		// countdown thread.
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
		{
			public void run()
			{
				Bukkit.broadcastMessage(ChatColor.GOLD+"GAME STARTS IN "+remainingSeconds+" SECONDS!");
			}
		});
	}
	
	void countdownDone()
	{
		// Runs on the main thread; before the game starts, each online player's current time in
		// milliseconds is stored under their name in plugin.joinTime.
		if (Bukkit.getOnlinePlayers().size()>=minPlayers)
		{
			// There are enough players to start the game!
			for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()]))
			{
				plugin.joinTime.put(player.getName(), System.currentTimeMillis());
			}
			gameMode.startGame();
		}
		else
		{
			Bukkit.broadcastMessage(ChatColor.RED+"NOT ENOUGH PLAYERS!");
			// Keeps repeating full countdowns until enough players are online.
			startTimer();
		}
	}
	
	class Countdown implements Runnable
	{

		boolean running;
		public Countdown()
		{
			this.running=true;
		}
		
		public void run()
		{
			// For seconds=95 the announcements are 95 and 65 at 30-second steps, then 35, 25 and
			// 15 at 10-second steps, then the fixed 10, 5, 4, 3, 2 and 1.
			int remaining=seconds;
			try
			{
				// 61 seconds and more
				while (remaining>60)
				{
					if (!running) return;
					broadcastTimeRemaining(remaining);
					// thirty seconds to sleep
					Thread.sleep(30000);
					remaining=remaining-30;
				}
				// 11 - 60 seconds
				while (remaining>10)
				{
					if (!running) return;
					broadcastTimeRemaining(remaining);
					// ten seconds to sleep
					Thread.sleep(10000);
					remaining=remaining-10;
				}
				
				// 10 seconds
				if (!running) return;
				broadcastTimeRemaining(10);
				Thread.sleep(5000);
				
				// 5
				if (!running) return;
				broadcastTimeRemaining(5);
				Thread.sleep(1000);
				// 4
				if (!running) return;
				broadcastTimeRemaining(4);
				Thread.sleep(1000);
				// 3
				if (!running) return;
				broadcastTimeRemaining(3);
				Thread.sleep(1000);
				// 2
				if (!running) return;
				broadcastTimeRemaining(2);
				Thread.sleep(1000);
				// 1
				if (!running) return;
				broadcastTimeRemaining(1);
				Thread.sleep(1000);
				
			}
			catch (Exception e)
			{
			}
			
			// Countdown complete
			if (running) Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
			{
				public void run()
				{
					countdownDone();
				}
			});
		}
		
		public void stop()
		{
			running=false;
		}
		
	}
	
}
