/* Stand-in for the Bukkit server's Inventory: a fixed number of slots, empty ones null. */
package org.bukkit.inventory;

public class Inventory
{
	private final ItemStack[] contents;

	public Inventory(int size)
	{
		contents=new ItemStack[size];
	}

	/** The slots themselves, so that what is put in them is in the inventory */
	public ItemStack[] getContents()
	{
		return contents;
	}
}
