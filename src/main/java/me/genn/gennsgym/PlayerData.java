/*
 * Holds a player's location, level, experience and inventory, armor and ender chest items. It
 * converts everything except location to and from a YAML string, so location is null after
 * deserialize.
 */
package me.genn.gennsgym;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class PlayerData
{

	public Location location=null;
	public int level=0;
	public float exp=0f;
	public ItemStack[] inventory=null;
	public ItemStack[] armor=null;
	public ItemStack[] enderchest=null;
	
	public String serialize()
	{
		YamlConfiguration config=new YamlConfiguration();
		config.set("level", level);
		config.set("exp", exp);
		// All three arrays must be set before serialize, because Arrays.asList throws on a null
		// array.
		config.set("inventory", Arrays.asList(inventory));
		config.set("armor", Arrays.asList(armor));
		config.set("enderchest", Arrays.asList(enderchest));
		return config.saveToString();
	}
	
	public static PlayerData deserialize(String yaml)
	{
		YamlConfiguration config=new YamlConfiguration();
		try
		{
			// If the YAML is malformed, the stack trace is printed and null is returned, so
			// callers must check for null.
			config.loadFromString(yaml);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		PlayerData data=new PlayerData();
		// A missing level or exp reads as 0, and a missing list becomes an empty array.
		data.level=config.getInt("level");
		data.exp=(float) config.getDouble("exp");
		data.inventory=config.getList("inventory", new ArrayList<ItemStack>()).toArray(new ItemStack[0]);
		data.armor=config.getList("armor", new ArrayList<ItemStack>()).toArray(new ItemStack[0]);
		data.enderchest=config.getList("enderchest", new ArrayList<ItemStack>()).toArray(new ItemStack[0]);
		return data;
	}
	
	
}
