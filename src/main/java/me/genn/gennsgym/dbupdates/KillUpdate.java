/*
 * DatabaseUpdate describing one kill: the killer's and the killed player's names and display
 * names, the game mode, weapon, map, and whole-number x, y, z. The constructor copies its ten
 * arguments into the fields in declared order, so callers must pass them in that order.
 */
package me.genn.gennsgym.dbupdates;

import me.genn.gennsgym.GameMode;

public class KillUpdate implements DatabaseUpdate
{
	
	public String killerName;
	public String killedName;
	public String killerDisplayName;
	public String killedDisplayName;
	public GameMode gameMode;
	public String weapon;
	public String map;
	public int x;
	public int y;
	public int z;
	
	public KillUpdate(String killerName, String killedName, String killerDisplayName, String killedDisplayName, GameMode gameMode, String weapon, String map, int x, int y, int z)
	{
		this.killerName=killerName;
		this.killedName=killedName;
		this.killerDisplayName=killerDisplayName;
		this.killedDisplayName=killedDisplayName;
		this.gameMode=gameMode;
		this.weapon=weapon;
		this.map=map;
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
}
