/* Stand-in for the Bukkit server's scheduler: sync tasks run on the main thread when due (a tick is 50 ms), async tasks on other threads. */
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The plugin argument is ignored throughout, so a null or disabled plugin can still schedule
 * tasks; Bukkit rejects both.
 */
public class BukkitScheduler
{
	private static final long TICK=50;

	private final PriorityQueue<BukkitTask> tasks=new PriorityQueue<BukkitTask>(
			Comparator.comparingLong((BukkitTask task) -> task.due).thenComparingInt(task -> task.id));
	private final ExecutorService async=Executors.newCachedThreadPool(runnable ->
	{
		Thread thread=new Thread(runnable, "Async task");
		thread.setDaemon(true);
		return thread;
	});
	private int lastId=0;
	private boolean running=true;

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task)
	{
		return scheduleSyncDelayedTask(plugin, task, 0L);
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay)
	{
		return schedule(task, delay, 0L).id;
	}

	public BukkitTask runTask(Plugin plugin, Runnable task)
	{
		return schedule(task, 0L, 0L);
	}

	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
	{
		// A period of 0 runs the task once here, whereas Bukkit treats 0 as repeating every tick.
		return schedule(task, delay, period);
	}

	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task)
	{
		BukkitTask scheduled;
		synchronized (this)
		{
			scheduled=new BukkitTask(++lastId, task, System.currentTimeMillis(), 0L);
		}
		async.execute(() ->
		{
			if (!scheduled.cancelled) run(scheduled);
		});
		return scheduled;
	}

	private synchronized BukkitTask schedule(Runnable task, long delay, long period)
	{
		BukkitTask scheduled=new BukkitTask(++lastId, task, System.currentTimeMillis()+delay*TICK, period);
		tasks.add(scheduled);
		notifyAll();
		return scheduled;
	}

	/** Runs the sync tasks on the calling thread, each when it is due, until stop() */
	public void mainLoop() throws InterruptedException
	{
		while (true)
		{
			BukkitTask next;
			synchronized (this)
			{
				while (running)
				{
					BukkitTask head=tasks.peek();
					long wait=head==null ? 0L : head.due-System.currentTimeMillis();
					if (head!=null && wait<=0) break;
					wait(wait);
				}
				if (!running) return;
				next=tasks.poll();
			}
			if (next.cancelled) continue;
			run(next);
			if (next.period>0 && !next.cancelled)
			{
				synchronized (this)
				{
					next.due+=next.period*TICK;
					tasks.add(next);
				}
			}
		}
	}

	public synchronized void stop()
	{
		running=false;
		notifyAll();
	}

	private static void run(BukkitTask task)
	{
		try
		{
			task.task.run();
		}
		catch (Throwable e)
		{
			Logger.getLogger("Server").log(Level.SEVERE, "Task #"+task.id+" threw an exception", e);
		}
	}
}
