/*
 * Declares a game mode's id, code and name, and the calls that start and end it.
 */
package me.genn.gennsgym;

public interface GameMode
{
	
	public int getGameModeId();
	
	public String getGameModeCode();
	
	public String getGameModeName();
	
	public void startGame();
	
	public void endGame();
	
}
