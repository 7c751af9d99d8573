/*
 * DatabaseUpdate carrying a player name, an item name string and an amount, all in public fields.
 */
package me.genn.gennsgym.dbupdates;

public class ItemToGiveUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public String item;
	public int amount;
	
	public ItemToGiveUpdate(String playerName, String item, int amount)
	{
		this.playerName=playerName;
		this.item=item;
		this.amount=amount;
	}
	
}
