/* Stand-in for the Bukkit server's Location: a place in a world, with the direction faced. */
package org.bukkit;

public class Location
{
	private final World world;
	private final double x, y, z;
	private final float yaw;

	public Location(World world, double x, double y, double z, float yaw, float pitch)
	{
		this.world=world;
		this.x=x;
		this.y=y;
		this.z=z;
		this.yaw=yaw;
	}

	public World getWorld()
	{
		return world;
	}

	public int getBlockX()
	{
		return (int) Math.floor(x);
	}

	public int getBlockY()
	{
		return (int) Math.floor(y);
	}

	public int getBlockZ()
	{
		return (int) Math.floor(z);
	}

	public float getYaw()
	{
		return yaw;
	}
}
