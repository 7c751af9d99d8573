/* Stand-in for the Bukkit server's PlayerInventory: 36 slots and four of armour. */
package org.bukkit.inventory;

public class PlayerInventory extends Inventory
{
	private final ItemStack[] armor=new ItemStack[4];

	public PlayerInventory()
	{
		super(36);
	}

	public ItemStack[] getArmorContents()
	{
		return armor;
	}
}
