/* Stand-in for the Bukkit server's Command: a command of a plugin, by the name its plugin.yml gives. */
package org.bukkit.command;

public class Command
{
	private final String name;

	public Command(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}
}
