/* Stand-in for the MagicSpells plugin's MagicItems: an item named by its internal name is a plain item of that name. */
package com.nisovin.magicspells.util.magicitems;

import org.bukkit.inventory.ItemStack;

public class MagicItems
{
	public static ItemStack getItemByInternalName(String internalName)
	{
		return internalName==null || internalName.isBlank() ? null : new ItemStack(internalName, 1);
	}
}
