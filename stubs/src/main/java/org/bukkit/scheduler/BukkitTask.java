/* Stand-in for the Bukkit server's BukkitTask: a scheduled task, which can be cancelled. */
package org.bukkit.scheduler;

public class BukkitTask
{
	final int id;
	final Runnable task;
	final long period;
	long due;
	volatile boolean cancelled;

	BukkitTask(int id, Runnable task, long due, long period)
	{
		this.id=id;
		this.task=task;
		this.due=due;
		this.period=period;
	}

	public void cancel()
	{
		cancelled=true;
	}
}
