/*
 * Worker loop that drains a shared queue of database updates in timed bursts and sleeps waitTime
 * milliseconds between bursts. It continues until stop is called or the sleep is interrupted.
 */
package me.genn.gennsgym;

import java.util.Queue;

import me.genn.gennsgym.dbupdates.DatabaseUpdate;

public class UpdateThread implements Runnable
{
	
	int runTime=500;
	int waitTime=500;
	GennsGym plugin;
	Queue<DatabaseUpdate> queue;
	Database database;
	boolean running;
	
	public UpdateThread(GennsGym plugin, Queue<DatabaseUpdate> queue, Database database)
	{
		this.plugin=plugin;
		this.queue=queue;
		this.database=database;
		running=true;
	}
	
	public void run()
	{
		plugin.getLogger().info("Starting update thread");
		while (running)
		{
			int queueSize=queue.size();
			long stopTime=System.currentTimeMillis()+runTime;
			// Longer queues get longer bursts; with runTime 500, a size of 40 gives 500 ms, 75
			// gives 1000 ms and 150 gives 1500 ms.
			if (queueSize>50)
			{
				plugin.getLogger().info("Database update queue size: "+queueSize);
				stopTime+=runTime;
				if (queueSize>100)
				{
					stopTime+=runTime;
				}
			}
			
			while (!queue.isEmpty() && System.currentTimeMillis()<stopTime && running)
			{
				DatabaseUpdate update=queue.poll();
				if (update!=null) database.performUpdate(update);
			}
			
			if (running)
			{
				try
				{
					Thread.sleep(waitTime);
				}
				catch (InterruptedException e)
				{
					plugin.getLogger().severe("UPDATE THREAD INTERRUPTED!");
					// An interrupted sleep ends the loop for good.
					running=false;
				}
			}
		}
	}
	
	public void rushMode()
	{
		// Each call multiplies by ten, for example 500 to 5000 ms, and takes effect from the next
		// burst.
		runTime=runTime*10;
	}
	
	public void stop()
	{
		running=false;
	}
	
}
