/* Stand-in for the Bukkit server's Plugin: what owns tasks, listeners and plugin channels. */
package org.bukkit.plugin;

public interface Plugin
{}
