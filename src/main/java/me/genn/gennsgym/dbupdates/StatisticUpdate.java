/*
 * DatabaseUpdate naming a player, a statistic key string and an int amount for it.
 */
package me.genn.gennsgym.dbupdates;

public class StatisticUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public String statistic;
	public int amount;
	
	public StatisticUpdate(String playerName, String statistic, int amount)
	{
		this.playerName=playerName;
		this.statistic=statistic;
		this.amount=amount;
	}
	
}
