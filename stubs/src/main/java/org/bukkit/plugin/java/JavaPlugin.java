/* Stand-in for the Bukkit server's JavaPlugin: a plugin found by its plugin.yml on the classpath, with its data folder,
   resources, logger and commands. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
	private Server server;
	private String base;
	private YamlConfiguration description;
	private File dataFolder;
	private Logger logger;
	private boolean enabled=false;

	/** Creates the main class of each plugin.yml on the classpath, in classpath order, its data folder plugins/name/ */
	public static List<JavaPlugin> loadPlugins(Server server, File folder) throws Exception
	{
		List<JavaPlugin> plugins=new ArrayList<JavaPlugin>();
		for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("plugin.yml")))
		{
			YamlConfiguration description=new YamlConfiguration();
			try (InputStream in=url.openStream())
			{
				description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			JavaPlugin plugin=(JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
			plugin.server=server;
			plugin.description=description;
			plugin.base=url.toString().substring(0, url.toString().length()-"plugin.yml".length());
			plugin.dataFolder=new File(folder, "plugins/"+description.getString("name"));
			plugin.logger=Logger.getLogger(description.getString("name"));
			plugins.add(plugin);
		}
		return plugins;
	}

	public void onLoad()
	{}

	public void onEnable()
	{}

	public void onDisable()
	{}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}

	/** Runs a command that this plugin's plugin.yml declares, printing its usage when onCommand returns false */
	public boolean execute(CommandSender sender, String label, String[] args)
	{
		label=label.toLowerCase();
		if (!enabled || !(description.get("commands") instanceof Map<?, ?> commands) || !commands.containsKey(label)) return false;
		if (!onCommand(sender, new Command(label), label, args))
		{
			sender.sendMessage(description.getString("commands."+label+".usage", "/"+label).replace("<command>", label));
		}
		return true;
	}

	public void setEnabled(boolean enabled)
	{
		if (this.enabled==enabled) return;
		this.enabled=enabled;
		if (enabled) onEnable();
		else onDisable();
	}

	public Server getServer()
	{
		return server;
	}

	public File getDataFolder()
	{
		return dataFolder;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void saveDefaultConfig()
	{
		saveResource("config.yml", false);
	}

	/** Copies a file of the plugin's jar into its data folder */
	public void saveResource(String name, boolean replace)
	{
		File file=new File(dataFolder, name);
		if (file.exists() && !replace) return;
		file.getParentFile().mkdirs();
		try (InputStream in=new URL(base+name).openStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("The embedded resource '"+name+"' cannot be found", e);
		}
	}
}
