/*
 * Holds a player name and a card id as a DatabaseUpdate value.
 */
package me.genn.gennsgym.dbupdates;

public class CardUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public int cardId;
	
	public CardUpdate(String playerName, int cardId)
	{
		this.playerName=playerName;
		this.cardId=cardId;
	}
	
}
