/*
 * DatabaseUpdate pairing a player name with an upgrade name string.
 */
package me.genn.gennsgym.dbupdates;

public class UpgradeUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public String upgrade;
	
	public UpgradeUpdate(String playerName, String upgrade)
	{
		this.playerName=playerName;
		this.upgrade=upgrade;
	}
	
}
