/*
 * A game mode with id 0, code Gl and name Global, whose start and end do nothing.
 */
package me.genn.gennsgym;

public class GlobalGameMode implements GameMode
{

	@Override
	public int getGameModeId() 
	{
		return 0;
	}

	@Override
	public String getGameModeCode()
	{
		return "Gl";
	}
	
	@Override
	public String getGameModeName()
	{
		return "Global";
	}
	
	@Override
	public void startGame()
	{}
	
	@Override
	public void endGame()
	{}

}
