/* Stand-in for the Bukkit server's ItemStack: an amount of one kind of item, the kind named by a string. */
package org.bukkit.inventory;

public class ItemStack
{
	private final String type;
	private int amount;

	public ItemStack(String type, int amount)
	{
		this.type=type;
		this.amount=amount;
	}

	public String getType()
	{
		return type;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount=amount;
	}

	/**
	 * Compares only the type in this stub, unlike Bukkit, which also compares item meta.
	 */
	public boolean isSimilar(ItemStack other)
	{
		return other!=null && type.equals(other.type);
	}

	@Override
	public String toString()
	{
		return amount+" x "+type;
	}
}
