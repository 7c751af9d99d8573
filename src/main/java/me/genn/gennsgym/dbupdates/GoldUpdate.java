/*
 * DatabaseUpdate carrying a player name, a gold amount and a cause string, all in public fields.
 */
package me.genn.gennsgym.dbupdates;

public class GoldUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public int gold;
	public String cause;
	
	public GoldUpdate(String playerName, int gold, String cause)
	{
		this.playerName=playerName;
		this.gold=gold;
		this.cause=cause;
	}
	
}
