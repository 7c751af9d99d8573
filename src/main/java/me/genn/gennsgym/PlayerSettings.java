/*
 * Stores one player's named settings, each with an int slot and a string slot. Names are
 * lowercased on write, but getters look names up exactly as given, so callers pass them already
 * lowercased, as Settings does.
 */
package me.genn.gennsgym;

import java.util.HashMap;
import java.util.Map;

public class PlayerSettings
{
	
	private Map<String, PlayerSetting> settings;
	
	public PlayerSettings()
	{
		settings=new HashMap<String, PlayerSetting>();
	}
	
	void setSettingInt(String setting, int value)
	{
		setting=setting.toLowerCase();
		PlayerSetting playerSetting=settings.get(setting);
		if (playerSetting==null)
		{
			// An entry created by an int write has a null string, and one created by a string
			// write holds NO_VALUE as its int.
			playerSetting=new PlayerSetting(value, null);
			settings.put(setting, playerSetting);
		}
		else
		{
			playerSetting.valueInt=value;
		}
	}
	
	void setSettingString(String setting, String value)
	{
		setting=setting.toLowerCase();
		PlayerSetting playerSetting=settings.get(setting);
		if (playerSetting==null)
		{
			playerSetting=new PlayerSetting(Settings.NO_VALUE, value);
			settings.put(setting, playerSetting);
		}
		else
		{
			playerSetting.valueString=value;
		}
	}
	
	int getSettingInt(String setting)
	{
		PlayerSetting playerSetting=settings.get(setting);
		// An absent setting returns NO_VALUE (Integer.MIN_VALUE), the same result as a stored
		// NO_VALUE.
		return playerSetting!=null ? playerSetting.valueInt : Settings.NO_VALUE;
	}
	
	String getSettingString(String setting)
	{
		PlayerSetting playerSetting=settings.get(setting);
		return playerSetting!=null ? playerSetting.valueString : null;
	}
	
	
	public class PlayerSetting
	{
		int valueInt;
		String valueString;
		
		public PlayerSetting(int valueInt, String valueString)
		{
			this.valueInt=valueInt;
			this.valueString=valueString;
		}
	}
	
}
