/* Stand-in for the Bukkit server's Messenger: the plugin channels that plugins may send on. */
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Messenger
{
	private final Set<String> outgoing=ConcurrentHashMap.newKeySet();

	public void registerOutgoingPluginChannel(Plugin plugin, String channel)
	{
		outgoing.add(channel);
	}

	public boolean isOutgoingChannelRegistered(String channel)
	{
		return outgoing.contains(channel);
	}
}
