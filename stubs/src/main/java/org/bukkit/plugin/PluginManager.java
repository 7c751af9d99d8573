/* Stand-in for the Bukkit server's PluginManager: registers listeners and hands each event to their handlers. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;

public class PluginManager
{
	private record Handler(Listener listener, Method method, EventHandler info)
	{}

	private final List<Handler> handlers=new CopyOnWriteArrayList<Handler>();

	public void registerEvents(Listener listener, Plugin plugin)
	{
		for (Method method : listener.getClass().getDeclaredMethods())
		{
			EventHandler info=method.getAnnotation(EventHandler.class);
			if (info==null || method.getParameterCount()!=1) continue;
			method.setAccessible(true);
			handlers.add(new Handler(listener, method, info));
		}
		handlers.sort(Comparator.comparing((Handler handler) -> handler.info().priority()));
	}

	/** Hands the event to each handler that takes it, in priority order; a failing handler is logged */
	public void callEvent(PlayerEvent event)
	{
		for (Handler handler : handlers)
		{
			if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
			if (handler.info().ignoreCancelled() && event.isCancelled()) continue;
			try
			{
				handler.method().invoke(handler.listener(), event);
			}
			catch (Exception e)
			{
				Logger.getLogger("Server").log(Level.SEVERE, "Could not pass "+event.getClass().getSimpleName()+" to "+handler.listener().getClass().getName(), e);
			}
		}
	}
}
