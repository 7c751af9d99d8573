/*
 * DatabaseUpdate naming a player and a setting and carrying both an int value and a string value,
 * each set by the constructor.
 */
package me.genn.gennsgym.dbupdates;

public class SettingUpdate implements DatabaseUpdate
{
	
	public String playerName;
	public String setting;
	public int intVal;
	public String stringVal;
	
	public SettingUpdate(String playerName, String setting, int intVal, String stringVal)
	{
		this.playerName=playerName;
		this.setting=setting;
		this.intVal=intVal;
		this.stringVal=stringVal;
	}
	
}
