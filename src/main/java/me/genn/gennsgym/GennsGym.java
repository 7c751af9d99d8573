/*
 * Runs the server side of a minigame network. On enable it loads config.yml and db.yml and
 * connects the database; only if that succeeds does it start the update worker, the access-control
 * and play-time listeners and a repeating status report. Lobby name, watchlist, settings, upgrades
 * and the idle-kick listener are set up either way. Most writes (stats, kills, items, queued gold,
 * cards, settings, upgrades) go onto one shared concurrent queue, handed to an UpdateThread and
 * flushed on the calling thread by forceRunUpdates and onDisable. Reads run on an async task and
 * return their result through a callback scheduled on the main thread; without a database most of
 * these methods return quietly. The static API goes through the instance stored by onEnable, so it
 * must not be used before enable.
 */
package me.genn.gennsgym;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.nisovin.magicspells.util.Util;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.genn.gennsgym.dbupdates.CardUpdate;
import me.genn.gennsgym.dbupdates.DatabaseUpdate;
import me.genn.gennsgym.dbupdates.GoldUpdate;
import me.genn.gennsgym.dbupdates.ItemToGiveUpdate;
import me.genn.gennsgym.dbupdates.KillUpdate;
import me.genn.gennsgym.dbupdates.SettingUpdate;
import me.genn.gennsgym.dbupdates.StatisticUpdate;
import me.genn.gennsgym.dbupdates.UpgradeUpdate;
import me.genn.gennsgym.util.IntMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class GennsGym extends JavaPlugin {
	
	/**
	 * Single enabled instance, assigned first thing in onEnable; every static method below
	 * dereferences it.
	 */
	private static GennsGym plugin;
	
	/**
	 * Name this server has in the database, looked up by ip:port after connecting. It stays null
	 * without a database or for an unknown address, and null disables the status timer and the
	 * online and offline marks.
	 */
	private String serverName = null;
	/**
	 * Sent with player-server records and used to filter server status queries; replaced from
	 * db.yml only when the database connects.
	 */
	private String datacenter = "US";
	
	private Database database;
	
	private LoginListener loginListener;

	private GameMode gameMode;
	
	/**
	 * Concurrent queue shared with the UpdateThread: API calls append to it, while the worker,
	 * forceRunUpdates and onDisable consume it.
	 */
	private Queue<DatabaseUpdate> updates = new ConcurrentLinkedQueue<DatabaseUpdate>();
	
	private BukkitTask updateTask;
	UpdateThread updateThread;
	
	private Upgrades upgrades;
	
	/**
	 * Instance method that returns the static instance, so a caller already needs an object to
	 * reach it.
	 */
	public GennsGym getInstance() {
		return plugin;
	}
	
	public void onLoad() {
		
	}
	
	public void onEnable() {
		// Assigned before anything else so that static API calls made during the rest of enable
		// find the instance.
		plugin = this;
		
		File configFile = new File(getDataFolder(), "config.yml");
		if (configFile.exists() == false) {
			// The bundled default is copied only when the file is missing, so edited files are
			// never overwritten.
			saveDefaultConfig();
		}
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(configFile);
		} catch (Exception e) {
			getLogger().severe("FAILED TO LOAD CONFIG FILE");
			e.printStackTrace();
			// Disabling and returning here leaves every later field at its default, and no
			// listener or channel is registered.
			setEnabled(false);
			return;
		}
		
		File dbConfigFile = new File(getDataFolder(), "db.yml");
		if (dbConfigFile.exists() == false) {
			// The false flag keeps an existing db.yml untouched.
			saveResource("db.yml", false);
		}
		YamlConfiguration dbConfig = new YamlConfiguration();
		try {
			dbConfig.load(dbConfigFile);
		} catch (Exception e) {
			getLogger().severe("FAILED TO LOAD DB CONFIG FILE");
			e.printStackTrace();
			setEnabled(false);
			return;
		}
		
		database = new Database(this);
		// The pool size falls back to 3 when database.pool is absent from db.yml.
		boolean connected = database.connect(dbConfig.getString("database.host"), dbConfig.getString("database.user"), 
				dbConfig.getString("database.pass"), dbConfig.getString("database.db"), dbConfig.getInt("database.pool", 3));
		if (connected == false) {
			getLogger().severe("DATABASE CONNECTION ERROR, STATS WILL NOT BE SAVED");
			// With database null, every API method that checks it becomes a no-op. The rest of
			// this branch is skipped, so the datacenter, multiplier, stats flag, gold rate, VIP
			// cache, access control, play-time gold, worker and status timer keep their field
			// defaults.
			database = null;
		} else {

			datacenter = dbConfig.getString("datacenter", "US");
			xpMultiplier = config.getDouble("xp-multiplier", 1);
			statsEnabled = config.getBoolean("stats-enabled", true);
			goldPerMinute = config.getDouble("gold-per-minute", 2);
			
			// VIP names are cached in lower case for case-insensitive lookups
			vips = getVIPListSync();
			// set() rewrites the entries in place, so the cached list itself ends up lower case.
			if (vips != null) {
				for (int i = 0; i < vips.size(); i++) {
					vips.set(i, vips.get(i).toLowerCase());
				}
			}
			
			// Access control is on unless the config turns it off; setcap needs this listener and
			// reports an error when it is absent.
			if (config.getBoolean("enable-access-control", true)) {
				loginListener = new LoginListener(this, config);
				getServer().getPluginManager().registerEvents(loginListener, this);
			}
			
			// The play-time listener is registered only when gold is paid; a zero or negative rate
			// turns it off.
			if (goldPerMinute > 0) {
				getServer().getPluginManager().registerEvents(new PlayTimeListener(this), this);
			}
			
			updateThread = new UpdateThread(this, updates, database);
			// The worker receives the same queue object, so anything added to updates from now on
			// is visible to it.
			new Thread(updateThread).start();
			
			serverName = database.getServerName(getServer().getIp() + ":" + getServer().getPort());
			// The status is set before the timer exists, so the first report never reads a null
			// status.
			setServerStatus("Starting Soon");
			
			if (serverName != null) {
				// Runs at once and then every 200 ticks (10 seconds at the normal 20 ticks per
				// second), with the database call moved off the main thread. Reports are skipped
				// until initializeGameMode sets gameMode.
				updateTask = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
					public void run() {
						if (database == null) return;
						if (gameMode == null) return;
						Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
							public void run() {
								// Once the status reads Game Ended, in any letter case, the
								// reported player count is forced to 0.
								database.performStatusUpdate(serverName, serverStatus.equalsIgnoreCase("Game Ended") ? 0 : Bukkit.getOnlinePlayers().size(), 
										serverStatus, serverJoinable, gameMode.getGameModeId());	
							}
						});
					}
				}, 0L, 200L);
			}
		}
		
		// Always overwrites the field default, so without a lobby-name key the lobby target is
		// LOBBY_1.
		lobbyName = config.getString("lobby-name", "LOBBY_1");
		watchlist = new Watchlist(this);
		settings = new Settings(this);
		upgrades = new Upgrades(this);
		
		if (config.getBoolean("idle-kick-to-lobby", true)) {
			getServer().getPluginManager().registerEvents(new KickListener(), this);
		}
		
		// The BungeeCord outgoing channel must be registered before sendPlayerToServer and
		// sendPlayerToLobby can send plugin messages.
		getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
	}
	
	public void onDisable() {
		// Shutdown order: stop the timer and the worker, mark the server offline, flush what is
		// still queued on this thread, then close, so nothing is written after close.
		if (updateTask != null) {
			updateTask.cancel();
		}
		if (updateThread != null) {
			updateThread.stop();
		}
		if (database != null) {
			if (serverName != null) {
				database.setServerOffline(serverName);
			}
			database.performUpdates(updates);
			database.close();
		}
	}
	
	public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
		
		// The gender commands share the isfemale setting, with 0 for male, 1 for female and 2 for
		// non-binary. Console senders are ignored but still get true.
		if (command.getName().equals("male")) {
			if (sender instanceof Player) {
				setPlayerSetting((Player)sender, "isfemale", 0);
				sender.sendMessage(ChatColor.AQUA + "You are now marked as being male!");
			}
			return true;
		}
		
		if (command.getName().equals("female")) {
			if (sender instanceof Player) {
				setPlayerSetting((Player)sender, "isfemale", 1);
				sender.sendMessage(ChatColor.AQUA + "You are now marked as being female!");
			}
			return true;
		}
		
		if (command.getName().equals("nb") || command.getName().equals("nonbinary")) {
			if (sender instanceof Player) {
				setPlayerSetting((Player)sender, "isfemale", 2);
				sender.sendMessage(ChatColor.AQUA + "You are now marked as being non-binary!");
			}
			return true;
		}
		
		// Accepted and ignored.
		if (command.getName().equals("setserver")) {
			return true;
		}
		
		if (command.getName().equals("gymxp")) {
			if (args.length != 2) return false;
			Player player = Bukkit.getPlayerExact(args[0]);
			if (player == null) {
				sender.sendMessage("No such player");
				return true;
			}
			// Only plain non-negative digit strings pass, so negative or decimal amounts are
			// rejected before parsing.
			if (args[1].matches("^[0-9]+$") == false) {
				sender.sendMessage("Not a valid number");
				return true;
			}
			int xp = Integer.parseInt(args[1]);
			// Registering adds global_xp to xpStats, and that set is what makes updateStatistic
			// apply multipliers and loot bags. When the database already knows the stat, this
			// registration is skipped.
			if (database != null && database.isStatisticRegistered("global_xp") == false) {
				registerStatistic("global_xp", StatisticType.XP, globalGameMode);
			}
			updateStatistic(player.getName(), "global_xp", xp);
			sender.sendMessage("Gave " + xp + " xp to " + player.getName());
			return true;
		}
		
		if (command.getName().equals("xpmultiplier")) {
			if (args.length == 0) {
				// For example, a multiplier of 1.5 prints as a 50.0% bonus.
				sender.sendMessage("The XP multiplier is " + xpMultiplier + " (" + ((xpMultiplier-1) * 100) + "% bonus)");
			} else if (args.length == 1) {
				double num = 0;
				try {
					num = Double.parseDouble(args[0]);
				} catch (NumberFormatException e) {
				}
				// Values above 10 are read as a percentage bonus: 50 becomes 0.5 + 1 = 1.5, while
				// 950 becomes 10.5 and is rejected. Unparseable input stays 0 and fails the range
				// check.
				if (num > 10) {
					num /= 100;
					num += 1;
				}
				if (num < 1 || num > 10) {
					sender.sendMessage("Invalid number. Enter a number between 1 and 10");
				} else {
					xpMultiplier = num;
					sender.sendMessage("XP multiplier set to " + xpMultiplier + " (" + (int)Math.round((xpMultiplier-1) * 100) + "% bonus)");
				}
			} else {
				return false;
			}
			return true;
		}
		
		if (command.getName().equals("givegold")) {
			if (args.length != 2) return false;
			// getPlayer is used here rather than getPlayerExact, so a partial name can match an
			// online player.
			Player player = Bukkit.getPlayer(args[0]);
			if (player == null) {
				sender.sendMessage("No such player found");
				return true;
			}
			int gold = 0;
			try {
				gold = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				sender.sendMessage("Invalid gold amount");
				return true;
			}
			// An async task writes straight to the database instead of going through the queue.
			addGoldImmediately(player.getName(), gold, "give");
			sender.sendMessage("Player " + player.getName() + " given " + gold + " gold");
			return true;
		}
		
		if (command.getName().equals("playergoldpurchase")) {
			// Parameters are the player, the cost, an optional console command with %p for the
			// player name, and an optional message with & colour codes, %g for the remaining gold
			// and \n line breaks.
			final String[] split = Util.splitParams(args);
			if (split.length < 2) return false;
			final Player player = Bukkit.getPlayer(split[0]);
			if (player == null) {
				sender.sendMessage("No such player found");
				return true;
			}
			int gold = 0;
			try {
				gold = Integer.parseInt(split[1]);
			} catch (NumberFormatException e) {
				sender.sendMessage("Invalid gold amount");
				return true;
			}
			final int i2 = gold;
			// The balance is read asynchronously and this callback then runs on the main thread.
			getGold(player.getName(), new PlayerGoldCallback() {
				public void callback(int gold) {
					// Both the fetched balance and a second hasGold check must pass; the removal
					// then runs directly on the calling thread. The buy sound plays only when a
					// command was supplied.
					if (gold >= i2 && database.hasGold(player.getName(), i2)) {
						database.removeGold(player.getName(), i2, "pur");
						if (split.length > 2) {
							String command = split[2];
							command = command.replace("%p", player.getName());
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
							if (split.length > 3) {
								// Computed from the balance read before the purchase: 500 gold
								// with a cost of 120 gives %g = 380.
								int remain = gold - i2;
								String str = ChatColor.translateAlternateColorCodes('&', split[3]);
								str = str.replace("%g", String.valueOf(remain));
								String[] msgs = str.split("\n");
								for (String msg : msgs) {
									player.sendMessage(msg);
								}
							}
							player.playSound(player.getLocation(), "buySound", 1, 1);
						}
					} else {
						player.sendMessage(ChatColor.RED + "You do not have enough Gold to purchase that!");
						player.sendMessage(ChatColor.RED + "(You have " + gold + " Gold)");
						player.playSound(player.getLocation(), "failbuy", 1, 1);
					}
				}
			});
			return true;
		}
		
		if (command.getName().equals("addupgrade")) {
			if (args.length != 2) {
				sender.sendMessage("Usage: /addupgrade <player> <upgrade>");
			} else {
				Player player = Bukkit.getPlayer(args[0]);
				if (player == null) {
					sender.sendMessage("Player not found");
				} else {
					addPlayerUpgrade(player, args[1]);
					sender.sendMessage("Upgrade '" + args[1] + "' added for player '" + player.getName() + "'");
				}
			}
			return true;
		}
		
		if (command.getName().equals("remupgrade")) {
			if (args.length != 2) {
				sender.sendMessage("Usage: /remupgrade <player> <upgrade>");
			} else {
				Player player = Bukkit.getPlayer(args[0]);
				if (player == null) {
					sender.sendMessage("Player not found");
				} else {
					deletePlayerUpgrade(player, args[1]);
					sender.sendMessage("Upgrade '" + args[1] + "' removed for player '" + player.getName() + "'");
				}
			}
			return true;
		}
		
		if (command.getName().equals("getplayerserver")) {
			if (args.length != 1) {
				sender.sendMessage("Usage: /getplayerserver <player>");
			} else {
				OfflinePlayer oplayer = Bukkit.getOfflinePlayer(args[0]);
				if (oplayer == null) {
					sender.sendMessage("Player not found");
				} else {
					// The reply shows null when there is no database or no record.
					String server = database != null ? database.getPlayerServer(oplayer.getName()) : null;
					sender.sendMessage("Server '" + server + "' for player '" + oplayer.getName() + "'");
				}
			}
			return true;
		}
		
		if (command.getName().equals("vip")) {
			
			// One argument queries the remaining days. Three arguments whose last is a signed
			// integer add or set days, recording the sender's name as the actor.
			if (args.length == 1) {
				
				getVIPDaysRemaining(args[0], new VIPDaysCallback() {
					public void callback(int days) {
						if (days > 0) sender.sendMessage(ChatColor.AQUA + "Player " + ChatColor.DARK_AQUA + args[0] + ChatColor.GREEN + " is " + ChatColor.AQUA + "a VIP, with " + ChatColor.DARK_AQUA + days + ChatColor.AQUA + " days remaining.");
						else sender.sendMessage(ChatColor.AQUA + "Player " + ChatColor.DARK_AQUA + args[0] + ChatColor.RED + " is not " + ChatColor.AQUA + "a VIP.");
					}
				});
			}
			else if (args.length == 3 && args[2].matches("^-?[0-9]+$"))
			{
				// Despite its name this holds the day count, and the pattern lets negative counts
				// through.
				final int normalCap = Integer.parseInt(args[2]);
				
				if (args[1].equalsIgnoreCase("add")) {
					// Without a database the callback never runs, so the sender gets no reply at
					// all.
					addVIPDays(args[0], normalCap, sender.getName(), new VIPCallback() {
						public void callback(boolean ok) {
							if (ok) {
								sender.sendMessage(ChatColor.AQUA + "Added " + ChatColor.DARK_AQUA + normalCap + ChatColor.AQUA + " VIP days for player " + ChatColor.DARK_AQUA + args[0] + ChatColor.AQUA + ".");
							} else {
								sender.sendMessage(ChatColor.RED + "Failed to add VIP days.");
							}
						}
					});
				} else if (args[1].equalsIgnoreCase("set")) {
					setVIPDays(args[0], normalCap, sender.getName(), new VIPCallback() {
						public void callback(boolean ok) {
							if (ok) {
								sender.sendMessage(ChatColor.AQUA + "Player " + ChatColor.DARK_AQUA + args[0] + ChatColor.AQUA + " now has " + ChatColor.DARK_AQUA + normalCap + ChatColor.AQUA + " VIP days.");
							} else {
								sender.sendMessage(ChatColor.RED + "Failed to set VIP days.");
							}
						}
					});
				} else return false;
				
			}
			else
			{
				return false;
			}
			return true;
		}
		
		if (command.getName().equals("watchlist")) {
			if (args.length > 0) {
				// Checked before the startsWith("l") branch, because listall also starts with l.
				if (args[0].equalsIgnoreCase("listall")) {
					watchlist.showFullWatchlist(sender);
				}
				else if (args[0].toLowerCase().startsWith("l")){
					boolean notEmpty = watchlist.showOnlineWatchlist(sender);
					if (!notEmpty) sender.sendMessage(watchlist.linePrefix + ChatColor.YELLOW + "There are no online players on the watchlist.");
				}
				else if (args.length > 2 && args[0].toLowerCase().startsWith("a")) {
					final String playerName = args[1];
					String r = "";
					for (int i = 2; i < args.length; i++){
						if (!r.isEmpty()) r += " ";
						r += args[i];
					}
					String addedBy = sender instanceof Player ? ((Player)sender).getName() : "Console";
					final String reason = r;
					if (plugin.database != null) {
						// The database write runs asynchronously, while the in-memory watchlist
						// and the reply change immediately.
						Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable(){
							public void run() {
								plugin.database.addToWatchlist(playerName, reason, addedBy);
							}
						});
						watchlist.addToWatchlist(playerName, r, addedBy);
						sender.sendMessage(watchlist.linePrefix + ChatColor.YELLOW + "Player " + ChatColor.RED + playerName + ChatColor.YELLOW + " has been added to the watchlist.");
					} else {
						sender.sendMessage("No database");
					}
				} else if (args.length == 2 && args[0].toLowerCase().startsWith("r")) {
					final String playerName = args[1];
					final String removedBy = sender instanceof Player ? ((Player)sender).getName() : "Console";
					if (plugin.database != null) {
						Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable(){
							public void run() {
								plugin.database.removeFromWatchlist(playerName, removedBy);
							}
						});
						watchlist.removeFromWatchlist(playerName);
						sender.sendMessage(watchlist.linePrefix + ChatColor.YELLOW + "Player " + ChatColor.RED + playerName + ChatColor.YELLOW + " has been removed from the watchlist.");
					}
				} else return false;
			}
			else
			{
				return false;
			}
			return true;
		}
		
		if (command.getName().equals("lobbyall")) {
			
			// The online players are copied into an array before anyone is sent away.
			Player[] players = Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()]);
			for (int i = 0; i < players.length; i++) {
				sendPlayerToLobby(players[i]);
			}
			// Flushes queued updates on the main thread right after the connect messages go out.
			forceRunUpdates();
			return true;
		}
		
		if (command.getName().equals("sendall")) {
			
			// Any other argument count is ignored silently.
			if (args.length == 1) {
				Player[] players = Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()]);
				for (int i = 0; i < players.length; i++) {
					sendPlayerToServer(players[i], args[0]);
				}
			}
			return true;
		}
		
		if (command.getName().equals("lobby")) {
			if (sender instanceof Player) {
				sendPlayerToLobby((Player)sender);
			}
			return true;
		}
		
		if (command.getName().equals("collectcard")) {
			if (args.length != 2) return false;
			Player player = Bukkit.getPlayerExact(args[0]);
			if (player != null) {
				// The -1 sentinel survives non-numeric input, which then fails the cardId >= 0
				// check.
				int cardId = -1;
				try {
					cardId = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {}
				if (cardId >= 0) {
					collectCard(player.getName(), cardId);
					sender.sendMessage(ChatColor.AQUA + "Added card " + ChatColor.DARK_AQUA + cardId + ChatColor.AQUA + " for player " + ChatColor.DARK_AQUA + player.getName() + ChatColor.AQUA + ".");
				} else {
					sender.sendMessage(ChatColor.RED + "Invalid card id.");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "No such player found.");
			}
			return true;
		}
		
		if (command.getName().equals("setcap")) {
			if (args.length != 2) return false;
			try {
				int normalCap = Integer.parseInt(args[0]);
				int vipSlots = Integer.parseInt(args[1]);
				// A second number above the first is read as a total cap: 20 and 25 give 5 extra
				// slots, while 20 and 5 keep 5.
				if (vipSlots > normalCap) {
					vipSlots = vipSlots - normalCap;
				}
				// Checked only after parsing, so malformed numbers still return false and show
				// usage.
				if (loginListener == null) {
					sender.sendMessage(ChatColor.RED + "Access control is not enabled.");
					return true;
				}
				loginListener.maxNormalPlayers = normalCap;
				loginListener.vipSlots = vipSlots;
				sender.sendMessage(ChatColor.AQUA + "Player cap set to " + normalCap + ", with " + vipSlots + " extra slots for patrons.");
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}
		
		// Unmatched command names also return true, so no usage text is shown for them.
		return true;
	}
	
	// API
	
	public static String getServerName() {
		return plugin.serverName;
	}
	
	/**
	 * gameMode must be set before the status timer, setPlayerServer and the two-argument
	 * registerStatistic can use it. A non-null serverName implies a connected database.
	 */
	public static void initializeGameMode(GameMode gameMode) {
		plugin.gameMode = gameMode;
		if (plugin.serverName != null) {
			plugin.database.setServerOnline(plugin.serverName, gameMode);
		}
	}
	
	public static GameMode getRunningGameMode() {
		return plugin.gameMode;
	}
	
	private CountdownTimer countdownTimer = null;
	
	public static void startCountdown(int seconds, int minPlayers) {
		// Only the reference is replaced, so stopCountdown reaches just the most recently started
		// timer.
		plugin.countdownTimer = new CountdownTimer(plugin, plugin.gameMode, seconds, minPlayers);
	}
	
	public static void stopCountdown() {
		if (plugin.countdownTimer != null) {
			plugin.countdownTimer.stopTimer();
		}
	}
	
	/**
	 * Created eagerly; the gymxp command registers global_xp against it.
	 */
	private GlobalGameMode globalGameMode = new GlobalGameMode();
	
	public static GameMode getGlobalGameMode() {
		return plugin.globalGameMode;
	}
	
	/**
	 * BungeeCord Connect message: the subcommand and then the target server name, both written as
	 * UTF strings and carried over the given player's connection.
	 */
	public static void sendPlayerToServer(Player player, String server) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("Connect");
		out.writeUTF(server);
		player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());
	}
	
	private String lobbyName = "LOBBY";
	
	/**
	 * Same Connect message, aimed at the configured lobby name.
	 */
	public static void sendPlayerToLobby(Player player) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("Connect");
		out.writeUTF(plugin.lobbyName);
		player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());
	}
	
	public static void sendAllToLobby() {
		for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()])) {
			sendPlayerToLobby(player);
		}
	}
	
	/**
	 * Read by the status timer; Game Ended also zeroes the reported player count.
	 */
	private String serverStatus;
	/**
	 * Sent with each status report; the server counts as joinable until told otherwise.
	 */
	private boolean serverJoinable = true;
	
	public static void setServerStatus(String status) {
		plugin.serverStatus = status;
	}
	
	public static String getServerStatus() {
		return plugin.serverStatus;
	}
	
	public static void setServerJoinable(boolean joinable) {
		plugin.serverJoinable = joinable;
	}
	
	public interface StatusCallback {
		public void callback(List<ServerStatus> statuses);
	}
	
	/**
	 * The query runs on an async task and the list is handed to the callback on the main thread.
	 * Without a database the callback is never invoked.
	 */
	public static void getServerStatuses(final StatusCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final List<ServerStatus> statuses = plugin.database.getServerStatuses(plugin.datacenter);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){
					public void run() {
						callback.callback(statuses);
					}
				});
			}
		});
	}
	
	/**
	 * Same pattern, filtered to one game mode id within this datacenter.
	 */
	public static void getServerStatusesByGameMode(final int gameModeId, final StatusCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final List<ServerStatus> statuses = plugin.database.getServerStatusesByGameModeId(gameModeId, plugin.datacenter);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){
					public void run() {
						callback.callback(statuses);
					}
				});
			}
		});
	}
	
	/**
	 * Same pattern, filtered to any of the given game mode ids within this datacenter.
	 */
	public static void getServerStatusesByGameModes(final int[] gameModeIds, final StatusCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final List<ServerStatus> statuses = plugin.database.getServerStatusesByGameModeIds(gameModeIds, plugin.datacenter);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){
					public void run() {
						callback.callback(statuses);
					}
				});
			}
		});
	}
	
	/**
	 * Answered from the in-memory Upgrades object with no database call.
	 */
	public static boolean hasUpgrade(Player player, String upgrade) {
		return plugin.upgrades.hasUpgrade(player, upgrade);
	}
	
	private Settings settings;
	
	public static int getPlayerSettingInt(Player player, String setting) {
		return plugin.settings.getSettingInt(player, setting);
	}
	
	public static String getPlayerSettingString(Player player, String setting) {
		return plugin.settings.getSettingString(player, setting);
	}
	
	public static void setPlayerSetting(Player player, String setting, int value) {
		plugin.settings.setSetting(player, setting, value);
		// The local setting changes at once and the database write is queued, with a null string
		// part for integer settings.
		if (plugin.database != null) plugin.updates.add(new SettingUpdate(player.getName(), setting, value, null));
	}
	
	public static void setPlayerSetting(Player player, String setting, String value) {
		plugin.settings.setSetting(player, setting, value);
		// String settings put Settings.NO_VALUE in the integer slot of the queued update.
		if (plugin.database != null) plugin.updates.add(new SettingUpdate(player.getName(), setting, Settings.NO_VALUE, value));
	}
	
	/**
	 * Blocking lookup on the caller's thread; returns null when there is no database.
	 */
	PlayerSettings getPlayerSettings(Player player) {
		return database != null ? database.getSettingsForPlayer(player.getName()) : null;
	}
	
	Set<String> getPlayerUpgrades(Player player) {
		return database != null ? database.getUpgradesForPlayer(player.getName()) : null;
	}
	
	public static void addPlayerUpgrade(Player player, String upgrade) {
		plugin.upgrades.addUpgrade(player, upgrade);
		// Adding is queued, whereas deletePlayerUpgrade removes the record directly.
		if (plugin.database != null) plugin.updates.add(new UpgradeUpdate(player.getName(), upgrade));
	}
	
	public static void deletePlayerUpgrade(final Player player, final String upgrade) {
		plugin.upgrades.removeUpgrade(player, upgrade);
		if (plugin.database != null) {
			// Runs synchronously on the caller's thread rather than through the queue.
			plugin.database.removeUpgradeRecord(player.getName(), upgrade);
		}
	}
	
	public static void savePlayerData(Player player, boolean saveLocation) {
		savePlayerData(player, saveLocation, false);
	}
	
	/**
	 * The snapshot is read from the live player on the caller's thread. With sync true the write
	 * finishes before returning; otherwise it moves to an async task. The location stays unset
	 * when saveLocation is false.
	 */
	public static void savePlayerData(Player player, boolean saveLocation, boolean sync) {
		if (plugin.database == null) return;
		final String playerName = player.getName();
		final PlayerData data = new PlayerData();
		if (saveLocation) data.location = player.getLocation();
		data.level = player.getLevel();
		data.exp = player.getExp();
		data.inventory = player.getInventory().getContents();
		data.armor = player.getInventory().getArmorContents();
		data.enderchest = player.getEnderChest().getContents();
		if (sync) {
			plugin.database.savePlayerData(playerName, data);
		} else {
			Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
				public void run() {
					plugin.database.savePlayerData(playerName, data);
				}
			});
		}
	}
	
	public interface PlayerDataCallback {
		public void callback(PlayerData data);
	}
	
	/**
	 * Nothing is called back without a database; otherwise the data is loaded asynchronously and
	 * delivered on the main thread.
	 */
	public static void getPlayerData(Player player, final PlayerDataCallback callback) {
		if (plugin.database == null) return;
		final String playerName = player.getName();
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final PlayerData data = plugin.database.getPlayerData(playerName);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(data);
					}
				});
			}
		});
	}
	/**
	 * Changed at runtime by the xpmultiplier command; 1 means no bonus.
	 */
	private double xpMultiplier = 1;
	/**
	 * When false, only XP-type statistics are still recorded.
	 */
	private boolean statsEnabled = true;
	/**
	 * Statistic names registered as XP on this server; only these receive multipliers and loot
	 * bags.
	 */
	private Set<String> xpStats = new HashSet<String>();
	
	public static void registerStatistic(String statistic, StatisticType type) {
		// Uses the running game mode, which stays null until initializeGameMode is called.
		registerStatistic(statistic, type, plugin.gameMode);
	}
	
	public static void registerStatistic(String statistic, StatisticType type, GameMode gameMode) {
		if (plugin.database != null) {
			plugin.database.registerStatistic(gameMode, statistic, type);
			// The XP name is remembered only when a database exists, matching the guard in
			// updateStatistic.
			if (type == StatisticType.XP) {
				plugin.xpStats.add(statistic);
			}
		}
	}
	
	public static void updateStatistic(String playerName, String statistic, int amount) {
		if (plugin.database != null) {
			// XP statistics are always recorded, while other statistics depend on statsEnabled.
			if (plugin.xpStats.contains(statistic)) {
				boolean isVip = plugin.vips != null && plugin.vips.contains(playerName.toLowerCase());

				// Bonuses and loot bags apply only to a player online under exactly this name;
				// offline players get the raw amount.
				Player player = Bukkit.getPlayerExact(playerName);
				if(player != null){
					// The loot bag tier comes from the raw amount before any multiplier, and a VIP
					// gets an extra bag one size smaller. At 10 to 29 the VIP extra is a second
					// tiny bag. For example, 400 gives a Large bag, plus a Medium bag for a VIP.
					if (statistic.equals("global_xp")) {
						if (amount >= 1200) {
							plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_GiantLootBag", 1));
							if(isVip){
								plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_LargeLootBag", 1));
							}
						} else if (amount >= 350) {
							plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_LargeLootBag", 1));
							if(isVip){
								plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_MediumLootBag", 1));
							}
						} else if (amount >= 150) {
							plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_MediumLootBag", 1));
							if(isVip){
								plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_SmallLootBag", 1));
							}
						} else if (amount >= 30) {
							plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_SmallLootBag", 1));
							if(isVip){
								plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_TinyLootBag", 1));
							}
						} else if (amount >= 10) {
							plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_TinyLootBag", 1));
							if(isVip){
								plugin.updates.add(new ItemToGiveUpdate(playerName, "lobby_TinyLootBag", 1));
							}
						}
					}
					// Compound *= on an int truncates after each step. With 100 xp, multiplier 1
					// and VIP status the value is 150, and with xpbonus.25 it becomes 187.5,
					// stored as 187.
					amount *= plugin.xpMultiplier;
					if (isVip) {
						amount *= 1.5;
					}
					// Because of the else-if order from 100 down, only the highest bonus
					// permission held applies.
					if(player.hasPermission("brucesgym.xpbonus.100")){
						amount *= 2;
					}else if(player.hasPermission("brucesgym.xpbonus.50")){
						amount *= 1.5;
					}else if(player.hasPermission("brucesgym.xpbonus.25")){
						amount *= 1.25;
					}else if(player.hasPermission("brucesgym.xpbonus.10")){
						amount *= 1.1;
					}
				}
				plugin.updates.add(new StatisticUpdate(playerName, statistic, amount));
			}else if(plugin.statsEnabled){				
				plugin.updates.add(new StatisticUpdate(playerName, statistic, amount));				
			}
		}
	}
	
	public static void addItemToGive(String playerName, String item, int amount) {
		if (plugin.database != null) {
			plugin.updates.add(new ItemToGiveUpdate(playerName, item, amount));
		}
	}
	
	public static void addKill(String killerName, String killedName, String weaponName) {
		// The shorter overloads fill in blank display names, an empty map and coordinates 0, 0, 0.
		addKill(killerName, killedName, "", "", weaponName);
	}
	
	public static void addKill(String killerName, String killedName, String killerDisplayName, String killedDisplayName, String weaponName) {
		addKill(killerName, killedName, killerDisplayName, killedDisplayName, weaponName, "", 0, 0, 0);
	}
	
	public static void addKill(String killerName, String killedName, String killerDisplayName, String killedDisplayName, String weaponName, String map, int x, int y, int z) {
		if (plugin.database != null) {
			// Colour codes are stripped, and the kill is tagged with the game mode running when it
			// is queued.
			plugin.updates.add(new KillUpdate(killerName, killedName, ChatColor.stripColor(killerDisplayName), ChatColor.stripColor(killedDisplayName), plugin.gameMode, ChatColor.stripColor(weaponName), ChatColor.stripColor(map), x, y, z));
		}
	}
	
	public interface StatisticCallback {
		public void callback(int statistic);
	}
	
	public static void getStatisticValue(final String playerName, final String statistic, final StatisticCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final int value = plugin.database.getStatisticValue(playerName, statistic);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(value);
					}
				}
				);
			}
		});
	}
	
	public interface TopPlayersCallback {
		public void callback(Map<String, List<String>> tops);
	}
	
	public static void getTopPlayersByStatistic(final String[] statistics, final TopPlayersCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				// A LinkedHashMap keeps the order of the statistics array; statistics whose list
				// is null are omitted, so callers must allow missing keys.
				final Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
				for (String stat : statistics) {
					List<String> list = plugin.database.getTopPatronsByStat(stat);
					if (list != null) {
						lists.put(stat, list);
					}
				}
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(lists);
					}
				}
				);
			}
		});
	}
	
	public interface VIPCallback {
		public void callback(boolean isVIP);
	}
	
	public static void isVIP(final String playerName, final VIPCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final boolean isVIP = plugin.database.isVIP(playerName);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						// A positive answer adds the lower-cased name to the cache. Nothing here
						// removes names, so the synchronous isVIP keeps answering true afterwards.
						if (isVIP && plugin.vips != null) {
							plugin.vips.add(playerName.toLowerCase());
						}
						callback.callback(isVIP);
					}
				}
				);
			}
		});
	}
	
	/**
	 * Checks the cache only, never the database; returns false when there is no cache.
	 */
	public static boolean isVIP(String playerName) {
		return plugin.vips != null && plugin.vips.contains(playerName.toLowerCase());
	}
	
	/**
	 * Lower-cased VIP names, loaded once at enable and grown by isVIP and getVIPDaysRemaining;
	 * null without a database.
	 */
	List<String> vips;
	
	public interface VIPListCallback {
		public void callback(List<String> vips);
	}
	
	/**
	 * Reads a fresh list from the database and leaves the cache untouched.
	 */
	public static void getVIPListAsync(final VIPListCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final List<String> vips = plugin.database.getVIPs();
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(vips);
					}
				});
			}
		});
	}
	
	public static List<String> getVIPListSync() {
		// Blocking call on the caller's thread.
		return plugin.database != null ? plugin.database.getVIPs() : null;
	}
	
	public static List<String> getVIPListCached() {
		// Returns the live cached list itself, which may be null.
		return plugin.vips;
	}
	
	public static void addVIPDays(final String playerName, final int days, final VIPCallback callback) {
		// An empty actor is recorded when none is given.
		addVIPDays(playerName, days, "", callback);
	}
	
	public static void addVIPDays(final String playerName, final int days, final String actor, final VIPCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				// Does not update the VIP cache; a later isVIP or getVIPDaysRemaining call does
				// that.
				final boolean ok = plugin.database.addVIPDays(playerName, days, actor);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(ok);
					}
				});
			}
		});
	}
	
	public static void setVIPDays(final String playerName, final int days, final VIPCallback callback) {
		setVIPDays(playerName, days, "", callback);
	}
	
	public static void setVIPDays(final String playerName, final int days, final String actor, final VIPCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final boolean ok = plugin.database.setVIPDays(playerName, days, actor);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(ok);
					}
				});
			}
		});
	}
	
	public interface VIPDaysCallback {
		public void callback(int days);
	}
	
	public static void getVIPDaysRemaining(final String playerName, final VIPDaysCallback callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final int days = plugin.database.getVIPDaysRemaining(playerName);
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						// Any positive day count caches the player as a VIP.
						if (days > 0 && plugin.vips != null) {
							plugin.vips.add(playerName.toLowerCase());
						}
						callback.callback(days);
					}
				});
			}
		});
	}
	
	private Watchlist watchlist;
	
	public static List<WatchlistEntry> getWatchlistSync() {
		// Blocking call; returns null without a database.
		return plugin.database != null ? plugin.database.getWatchlist() : null;
	}
	
	public static void collectCard(String playerName, int cardId) {
		if (plugin.database != null) {
			plugin.updates.add(new CardUpdate(playerName, cardId));
		}
	}
	
	/**
	 * Unlike addGold, this writes directly on an async task instead of joining the queue.
	 */
	public static void addGoldImmediately(final String playerName, final int gold, final String cause) {
		if (plugin.database != null) {
			Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
				public void run() {
					plugin.database.addGold(playerName, gold, cause);
				}
			});
		}
	}
	
	public static void addGold(String playerName, int gold, String cause) {
		if (plugin.database != null) {
			plugin.updates.add(new GoldUpdate(playerName, gold, cause));
		}
	}
	
	public interface PlayerGoldCallback {
		public void callback(int gold);
	}
	
	/**
	 * The callback is delivered on the main thread through runTask and is never called without a
	 * database.
	 */
	public static void getGold(final String playerName, final PlayerGoldCallback callback) {
		if (plugin.database != null) {
			Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
				public void run() {
					final int gold = plugin.database.getGold(playerName);
					Bukkit.getScheduler().runTask(plugin, new Runnable() {
						public void run() {
							callback.callback(gold);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Blocking call; returns 0 without a database, which looks the same as an empty balance.
	 */
	public static int getGold(final String playerName) {
		return plugin.database != null ? plugin.database.getGold(playerName) : 0;
	}
	
	public static void removeGold(final String playerName, final int gold, final String cause) {
		if (plugin.database != null) {
			Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
				public void run() {
					plugin.database.removeGold(playerName, gold, cause);
				}
			});
		}
	}
	
	/**
	 * Gold per minute of play; a value of 0 or less also keeps the play-time listener unregistered
	 * in onEnable.
	 */
	double goldPerMinute = 2;
	/**
	 * Join time in milliseconds per player name, subtracted from currentTimeMillis below.
	 */
	Map<String, Long> joinTime = new HashMap<String, Long>();
	/**
	 * Seconds of play already accumulated per player name.
	 */
	IntMap<String> timePlayed = new IntMap<String>();
	
	public static void giveGoldForTimePlayed(Player player) {
		if (plugin.joinTime.containsKey(player.getName())) {
			// The join time is removed, so this session's time is counted only once.
			int seconds = (int)((System.currentTimeMillis() - plugin.joinTime.remove(player.getName()))/1000);
			plugin.timePlayed.increment(player.getName(), seconds);
		}
		if (plugin.timePlayed.contains(player.getName())) {
			int seconds = plugin.timePlayed.remove(player.getName());
			// Pays for at most 7200 seconds (two hours).
			if (seconds > 7200) seconds = 7200;
			// For example, 7200 seconds at 2 gold per minute gives 240, and a VIP gets ceil(240 *
			// 1.5) = 360.
			int gold = (int)Math.round(seconds / 60D * plugin.goldPerMinute);
			if (gold > 0) {
				if (isVIP(player.getName())) {
					gold = (int)Math.ceil(gold * 1.5);
				}
				// Paid in stacks of at most 64: 240 queues 64, 64, 64, 48, and 360 queues five
				// stacks of 64 plus 40.
				while (gold > 0) {
					if (gold > 64) {
						plugin.updates.add(new ItemToGiveUpdate(player.getName(), "lobby_gold", 64));
						gold -= 64;
						continue;
					}
					plugin.updates.add(new ItemToGiveUpdate(player.getName(), "lobby_gold", gold));
					gold = 0;
				}
			}
		}
	}
	
	/**
	 * Works like giveGoldForTimePlayed but reads entries without removing them and skips holders
	 * of game.ignore, then clears both maps for everyone, skipped players included.
	 */
	public static void giveGoldForTimePlayedAll() {
		for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[Bukkit.getOnlinePlayers().size()])) {
			if (player.hasPermission("game.ignore")) continue;
			if (plugin.joinTime.containsKey(player.getName())) {
				int seconds = (int)((System.currentTimeMillis() - plugin.joinTime.get(player.getName())) / 1000);
				plugin.timePlayed.increment(player.getName(), seconds);
			}
			if (plugin.timePlayed.contains(player.getName())) {
				int seconds = plugin.timePlayed.get(player.getName());
				if (seconds > 7200) seconds = 7200;
				int gold = (int)Math.round(seconds / 60D * plugin.goldPerMinute);
				if (gold > 0) {
					if (isVIP(player.getName())) {
						gold = (int)Math.ceil(gold * 1.5);
					}
					while (gold > 0) {
						if (gold > 64) {
							addItemToGive(player.getName(), "lobby_gold", 64);
							gold -= 64;
							continue;
						}
						addItemToGive(player.getName(), "lobby_gold", gold);
						gold = 0;
					}
				}
			}
		}
		plugin.joinTime.clear();
		plugin.timePlayed.clear();
	}
	
	public static void forceRunUpdates() {
		if (plugin.database != null) {
			System.out.println("Forcing updates " + plugin.updates.size() + " ... ");
			// Drains the queue on the calling thread and blocks until it is done.
			plugin.database.performUpdates(plugin.updates);
			System.out.println("Forcing updates done");
		}
	}
	
	public static void updateRushMode() {
		if (plugin.database != null && plugin.updateThread != null) {
			plugin.updateThread.rushMode();
		}
	}
	
	public static void endGame() {
		// The listener is registered first so that it is active during the 20-second wait.
		Bukkit.getPluginManager().registerEvents(new GameEndListener(plugin), plugin);
		
		// The delay is 400 ticks, which is 20 seconds at 20 ticks per second.
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
			public void run() {
				GennsGym.sendAllToLobby();
				GennsGym.forceRunUpdates();
				try {
					// The main thread blocks for 2000 ms between the flush and the shutdown.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Bukkit.shutdown();
			}
		}, 20*20L);
	}
	
	public void setPlayerServer(Player player) {
		// No record is written before a game mode is set; the datacenter is stored with the
		// record.
		if (gameMode == null) return;
		database.setPlayerServer(player.getName(), getRunningGameMode().getGameModeId(), datacenter);
	}
	
	public void delPlayerServer(Player player) {
		database.delPlayerServer(player.getName());
	}
	
	public static Database getDatabaseHandle() {
		return plugin.database;
	}
	
	/**
	 * Returns null when there is no database.
	 */
	public static Connection getDatabaseConnection() {
		return plugin.database != null ? plugin.database.getConnection() : null;
	}
	
	public static Database.ConnectionPool getDatabaseConnectionPool() {
		return plugin.database != null ? plugin.database.getConnectionPool() : null;	
	}

	/**
	 * Same pattern as getTopPlayersByStatistic, but each statistic maps to an ordered
	 * name-to-value map from getTopPatronsByStatWithValue.
	 */
	public static void getTopPlayersByStatisticWithValue(final String[] statistics, final TopPlayersCallback2 callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final Map<String, LinkedHashMap<String, Integer>> lists = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
				for (String stat : statistics) {
					LinkedHashMap<String, Integer> list = plugin.database.getTopPatronsByStatWithValue(stat);
					if (list != null) {
						lists.put(stat, list);
					}
				}
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(lists);
					}
				}
				);
			}
		});
	}
	
	/**
	 * Same as above, but it reads from getTopPlayersByStatWithValue.
	 */
	public static void getTopPlayersByStatisticWithValueNoLimit(final String[] statistics, final TopPlayersCallback2 callback) {
		if (plugin.database == null) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				final Map<String, LinkedHashMap<String, Integer>> lists = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
				for (String stat : statistics) {
					LinkedHashMap<String, Integer> list = plugin.database.getTopPlayersByStatWithValue(stat);
					if (list != null) {
						lists.put(stat, list);
					}
				}
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						callback.callback(lists);
					}
				}
				);
			}
		});
	}
	
	/**
	 * Each inner LinkedHashMap keeps its entries in the order the database returned them.
	 */
	public interface TopPlayersCallback2 {
		public void callback(Map<String, LinkedHashMap<String, Integer>> tops);
	}
}
