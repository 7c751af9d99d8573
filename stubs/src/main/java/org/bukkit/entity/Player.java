/* Stand-in for the Bukkit server's Player: the members GennsGym calls on an online player. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer
{
	boolean isOp();

	boolean hasPermission(String permission);

	void playSound(Location location, String sound, float volume, float pitch);

	Location getLocation();

	void sendPluginMessage(Plugin source, String channel, byte[] message);

	int getLevel();

	float getExp();

	PlayerInventory getInventory();

	Inventory getEnderChest();
}
