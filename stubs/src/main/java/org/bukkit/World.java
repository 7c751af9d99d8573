/* Stand-in for the Bukkit server's World: the stand-in server has one, named "world". */
package org.bukkit;

public class World
{
	private final String name;

	public World(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}
}
