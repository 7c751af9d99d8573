/*
 * Persists game-server data in a MySQL database through a small round-robin connection pool:
 * server status rows, player statistics, VIP days, gold balances, watchlist entries, settings,
 * upgrades, kills and saved lobby inventories. Most methods follow one pattern: query(sql) borrows
 * a pooled connection and prepares a statement, the caller binds parameters, runs executeQuery or
 * executeUpdate, reads rows and calls close. Close releases the statement and results but leaves
 * the connection open in the pool. Queued DatabaseUpdate objects are drained by performUpdates and
 * dispatched by type to private writers. Statistic ids and types registered through
 * registerStatistic are cached in two maps that the statistic update path depends on.
 */
package me.genn.gennsgym;

import com.nisovin.magicspells.util.magicitems.MagicItems;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import me.genn.gennsgym.dbupdates.CardUpdate;
import me.genn.gennsgym.dbupdates.DatabaseUpdate;
import me.genn.gennsgym.dbupdates.GoldUpdate;
import me.genn.gennsgym.dbupdates.ItemToGiveUpdate;
import me.genn.gennsgym.dbupdates.KillUpdate;
import me.genn.gennsgym.dbupdates.SettingUpdate;
import me.genn.gennsgym.dbupdates.StatisticUpdate;
import me.genn.gennsgym.dbupdates.UpgradeUpdate;
import me.genn.gennsgym.util.Tuple;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Database {
    /**
     * Used only for its logger, to report failed registrations, unregistered statistics, slow
     * queries and SQL errors.
     */
    private GennsGym plugin;
    /**
     * Static, so every Database instance shares one pool, and each call to connect replaces it for
     * all of them. It is null until connect has run, so any query made before that fails with a
     * NullPointerException.
     */
    static ConnectionPool connectionManager;

    /**
     * Cache from statistic code to its database id. Entries are added only by registerStatistic,
     * and performStatisticUpdate refuses any name that is missing here.
     */
    private Map<String, Integer> statisticIds = new HashMap<String, Integer>();
    /**
     * Holds the aggregation rule for each registered statistic and is filled alongside
     * statisticIds. performStatisticUpdate uses it to choose how an incoming amount is combined
     * with the stored values.
     */
    private Map<String, StatisticType> statisticTypes = new HashMap<String, StatisticType>();

    public Database(GennsGym plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a new pool, which opens every connection right away. It returns true when at least
     * one of them opened, so a pool with some failed slots still counts as connected.
     */
    public boolean connect(String host, String user, String pass, String db, int poolSize) {
        connectionManager = new ConnectionPool(host, user, pass, db, poolSize);
        return connectionManager.isConnected();
    }

    public void close() {
        connectionManager.close();
    }

    public Connection getConnection() {
        return connectionManager.getConnection();
    }

    public ConnectionPool getConnectionPool() {
        return connectionManager;
    }

    /**
     * Never returns null. If no pooled connection is available, or preparing the statement fails,
     * it returns a Query whose statement is null, and every later call on it does nothing: setters
     * are skipped, executeQuery returns false and executeUpdate returns -1. RETURN_GENERATED_KEYS
     * is requested on every statement so that executeInsert can read the new row id.
     */
    public Query query(String sql) {
        Connection connection = connectionManager.getConnection();
        if (connection != null) {
            PreparedStatement stmt;
            try {
                stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                return new Query(connection, stmt, sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return new Query(connection, null, sql);
    }

    /**
     * Returns the affected row count, or -1 when the statement could not be prepared or failed.
     */
    public int update(String sql) {
        int ret = -1;
        Query query = query(sql);
        if (query != null) {
            ret = query.executeUpdate();
            query.close();
        }
        return ret;
    }

    /**
     * Returns null when the address has no row or the lookup fails.
     */
    public String getServerName(String address) {
        String name = null;
        Query query = query("SELECT `server_name` FROM `bungee_server` " +
                "WHERE `address` = ?");
        if (query != null) {
            query.setString(1, address);
            if (query.executeQuery() && query.next()) {
                name = query.getString("server_name");
            }
            query.close();
        }
        return name;
    }

    /**
     * Upserts the status row: an UPDATE first, then an INSERT with status 'Starting Soon' only
     * when no row matched. A failed update returns -1 rather than 0, so it does not fall through
     * to the insert.
     */
    public void setServerOnline(String server, GameMode gameMode) {
        Query query = query("UPDATE `mindcrack_status` " +
                "SET `game_id` = ?, `online` = 1, `start_time` = NOW() " +
                "WHERE `server_name` = ?");
        query.setInt(1, gameMode.getGameModeId());
        query.setString(2, server);
        int count = query.executeUpdate();
        query.close();

        if (count == 0) {
            query = query("INSERT INTO `mindcrack_status` " +
                    "(`game_id`, `server_name`, `status`, `online`, `joinable`, `start_time`) " +
                    "VALUES (?, ?, 'Starting Soon', 1, 1, NOW())");
            query.setInt(1, gameMode.getGameModeId());
            query.setString(2, server);
            query.executeUpdate();
            query.close();
        }
    }

    public void setServerOffline(String server) {
        Query query = query("DELETE FROM `mindcrack_status` WHERE `server_name` = ?");
        query.setString(1, server);
        query.executeUpdate();
    }

    /**
     * Resolves the id from the cache or the stats table, and creates the row when it is missing.
     * Only a positive id is cached along with its type. createStatistic yields 0 when nothing was
     * inserted and -1 on failure, so both cases are logged as a failed registration.
     */
    public void registerStatistic(GameMode gameMode, String name, StatisticType type) {
        try {
            int id = getStatisticId(name);
            if (id > 0) {
                this.statisticIds.put(name, id);
                this.statisticTypes.put(name, type);
            } else {
                id = createStatistic(name, gameMode, type);
                if (id > 0) {
                    this.statisticIds.put(name, id);
                    this.statisticTypes.put(name, type);
                } else {
                    this.plugin.getLogger().severe("FAILED TO REGISTER STATISTIC: " + name);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for names cached by a successful registerStatistic call. A statistic that exists
     * in the database but was never registered in this process returns false.
     */
    public boolean isStatisticRegistered(String name) {
        return this.statisticIds.containsKey(name);
    }

    /**
     * Polls until the queue is empty, so it consumes the caller's queue. Null entries are skipped
     * rather than ending the loop.
     */
    public void performUpdates(Queue<DatabaseUpdate> updates) {
        while(!updates.isEmpty()) {
            DatabaseUpdate update = updates.poll();
            if (update != null) performUpdate(update);
        }
    }

    /**
     * Update types that match none of these branches are dropped without any message.
     */
    public void performUpdate(DatabaseUpdate update) {
        if (      update instanceof StatisticUpdate) performStatisticUpdate((StatisticUpdate) update);
        else if ( update instanceof KillUpdate)      performKillUpdate((KillUpdate) update);
        else if ( update instanceof CardUpdate)      performCardUpdate((CardUpdate) update);
        else if ( update instanceof ItemToGiveUpdate) performItemToGiveUpdate((ItemToGiveUpdate) update);
        else if (  update instanceof SettingUpdate)  performSettingUpdate((SettingUpdate) update);
        else if (  update instanceof UpgradeUpdate)  performUpgradeUpdate((UpgradeUpdate) update);
        else if (  update instanceof GoldUpdate)     performGoldUpdate((GoldUpdate) update);
    }

    /**
     * Returns the permanent value column, not temp_value. It returns 0 both for an unknown
     * statistic and for a player with no row.
     */
    public int getStatisticValue(String playerName, String statisticName) {
        int id = getStatisticId(statisticName);
        return (id > 0) ? getStatisticValue(playerName, id).value : 0;
    }

    /**
     * Returns up to ten names ranked by temp_value descending, with ties broken by name. The first
     * three places always carry a name. From the fourth place on, players without a VIP date of
     * today or later become empty strings, so the list keeps their positions. Trace: on the fourth
     * row i is 3 before the increment, so a non-VIP player there is added as "".
     */
    public List<String> getTopPatronsByStat(String statisticName) {
        int id = getStatisticId(statisticName);
        if (id == 0) return new ArrayList<String>();

        List<String> players = new ArrayList<String>();
        Query query = query("SELECT sv.`player_name`, sv.`temp_value` AS `value`, " +
                "IF(v.`vip_until` >= CURDATE(), 1, 0) AS `vip` " +
                "FROM `gym_stat_values` sv " +
                "LEFT JOIN `gym_vips` v ON v.`player_name` = sv.`player_name` " +
                "WHERE `stat_id` = ? AND sv.`player_name` != ':GLOBAL:' " +
                "ORDER BY sv.`temp_value` DESC, sv.`player_name` ASC " +
                "LIMIT 10");
        query.setInt(1, id);
        int i = 0;
        if (query.executeQuery()) {
            while (query.next()) {
                // i++ compares the value from before the increment, so rows 1 to 3 see 0, 1 and 2
                // and are always named.
                if (i++ >= 3 && query.getInt("vip") != 1) {
                    players.add("");
                } else {
                    players.add(query.getString("player_name"));
                }
            }
        }
        query.close();
        return players;
    }

    /**
     * Lists servers in the given datacenter that are online, not in 'Game Ended' status and
     * updated within the last five minutes, ordered by game name and then display name. A server's
     * own custom icon is used when it has one; otherwise the game's icon is used.
     */
    public List<ServerStatus> getServerStatuses(String datacenter) {
        List<ServerStatus> statuses = new ArrayList<ServerStatus>();
        Query query = query("SELECT s.`server_name`, b.`display_name`, s.`players_online`, s.`status`, s.`game_id`, g.`name` AS `game_name`, " +
                "IFNULL(b.`custom_icon`, g.`custom_icon`) AS `custom_icon` " +
                "FROM `mindcrack_status` s " +
                "JOIN `mindcrack_games` g ON g.`id` = s.`game_id` " +
                "JOIN `bungee_server` b ON b.`server_name` = s.`server_name` " +
                "JOIN `mindcrack_servers` ms ON ms.`id` = b.`server` " +
                "WHERE s.`status` != 'Game Ended' AND s.`online` = 1 " +
                "AND ms.`datacenter` = ? " +
                "AND s.`last_update` > DATE_SUB(NOW(), INTERVAL 5 MINUTE) " +
                "ORDER BY g.`name`, b.`display_name`");
        query.setString(1, datacenter);
        if (query.executeQuery()) {
            while (query.next()) {
                ServerStatus status = new ServerStatus(query.getString("server_name"), query.getString("display_name"), query.getInt("players_online"),
                        query.getString("status"), query.getInt("game_id"), query.getString("game_name"),
                        query.getString("custom_icon"));
                statuses.add(status);
            }
        }
        query.close();
        return statuses;
    }

    /**
     * Same filter and ordering as getServerStatuses, further limited to one game id.
     * setPlayerServer picks the first entry of this list.
     */
    public List<ServerStatus> getServerStatusesByGameModeId(int id, String datacenter) {
        List<ServerStatus> statuses = new ArrayList<ServerStatus>();
        Query query = query("SELECT s.`server_name`, b.`display_name`, s.`players_online`, s.`status`, s.`game_id`, g.`name` AS `game_name`, " +
                "IFNULL(b.`custom_icon`, g.`custom_icon`) AS `custom_icon` " +
                "FROM `mindcrack_status` s " +
                "JOIN `mindcrack_games` g ON g.`id` = s.`game_id` " +
                "JOIN `bungee_server` b ON b.`server_name` = s.`server_name` " +
                "JOIN `mindcrack_servers` ms ON ms.`id` = b.`server` " +
                "WHERE s.`status` != 'Game Ended' AND s.`online` = 1 " +
                "AND s.`game_id` = ? " +
                "AND ms.`datacenter` = ? " +
                "AND s.`last_update` > DATE_SUB(NOW(), INTERVAL 5 MINUTE) " +
                "ORDER BY g.`name`, b.`display_name`");
        query.setInt(1, id);
        query.setString(2, datacenter);
        if (query.executeQuery()) {
            while (query.next()) {
                ServerStatus status = new ServerStatus(query.getString("server_name"), query.getString("display_name"), query.getInt("players_online"),
                        query.getString("status"), query.getInt("game_id"), query.getString("game_name"),
                        query.getString("custom_icon"));
                statuses.add(status);
            }
        }
        query.close();
        return statuses;
    }

    /**
     * ids must hold at least one element, because ids[0] is read without a check. The ids are
     * joined into a comma list placed directly in the IN clause, so the datacenter is the only
     * bound parameter, at index 1.
     */
    public List<ServerStatus> getServerStatusesByGameModeIds(int[] ids, String datacenter) {
        // Example: {3, 7} builds "3,7", which gives IN (3,7).
        String s = String.valueOf(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            s += "," + ids[i];
        }
        List<ServerStatus> statuses = new ArrayList<ServerStatus>();
        Query query = query("SELECT s.`server_name`, b.`display_name`, s.`players_online`, s.`status`, s.`game_id`, g.`name` AS `game_name`, " +
                "IFNULL(b.`custom_icon`, g.`custom_icon`) AS `custom_icon` " +
                "FROM `mindcrack_status` s " +
                "JOIN `mindcrack_games` g ON g.`id` = s.`game_id` " +
                "JOIN `bungee_server` b ON b.`server_name` = s.`server_name` " +
                "JOIN `mindcrack_servers` ms ON ms.`id` = b.`server` " +
                "WHERE s.`status` != 'Game Ended' AND s.`online` = 1 " +
                "AND s.`game_id` IN ("+s+") " +
                "AND ms.`datacenter` = ? " +
                "AND s.`last_update` > DATE_SUB(NOW(), INTERVAL 5 MINUTE) " +
                "ORDER BY g.`name`, b.`display_name`");
        query.setString(1, datacenter);
        if (query.executeQuery()) {
            while (query.next()) {
                ServerStatus status = new ServerStatus(query.getString("server_name"), query.getString("display_name"), query.getInt("players_online"),
                        query.getString("status"), query.getInt("game_id"), query.getString("game_name"),
                        query.getString("custom_icon"));
                statuses.add(status);
            }
        }
        query.close();
        return statuses;
    }

    /**
     * Returns watchlist entries added within the last month, oldest first. The date comes back as
     * text holding the abbreviated month name and the day of the month.
     */
    public List<WatchlistEntry> getWatchlist() {
        List<WatchlistEntry> watchlist = new ArrayList<WatchlistEntry>();
        Query query = query("SELECT `player_name`, `reason`, `added_by`, DATE_FORMAT(`added_date`, '%b %e') AS `added_date` " +
                "FROM `gym_watchlist` " +
                "WHERE `added_date` > DATE_SUB(NOW(), INTERVAL 1 MONTH) " +
                "ORDER BY `gym_watchlist`.`added_date` ASC");
        if (query.executeQuery()) {
            while (query.next()) {
                WatchlistEntry entry = new WatchlistEntry();
                entry.playerName = query.getString("player_name");
                entry.reason = query.getString("reason");
                entry.addedBy = query.getString("added_by");
                entry.addedDate = query.getString("added_date");
                watchlist.add(entry);
            }
        }
        query.close();
        return watchlist;
    }

    /**
     * Writes the watchlist row and then an 'add' entry in the log table carrying the same reason.
     * They are two separate statements, so a failure of one does not undo the other.
     */
    public void addToWatchlist(String playerName, String reason, String addedBy) {
        Query query = query("INSERT INTO `gym_watchlist` " +
                "(`player_name`, `reason`, `added_by`, `added_date`) " +
                "VALUES (?, ?, ?, NOW())");
        query.setString(1, playerName);
        query.setString(2, reason);
        query.setString(3, addedBy);
        query.executeUpdate();
        query.close();

        query = query("INSERT INTO `gym_watchlist_log` " +
                "(`player_name`, `action`, `action_by`, `action_date`, `action_reason`) " +
                "VALUES (?, 'add', ?, NOW(), ?)");
        query.setString(1, playerName);
        query.setString(2, addedBy);
        query.setString(3, reason);
        query.executeUpdate();
        query.close();
    }

    /**
     * Deletes every watchlist row for the name and then logs a 'rem' action. The log row is
     * written even if nothing was deleted.
     */
    public void removeFromWatchlist(String playerName, String removedBy) {
        Query query = query("DELETE FROM `gym_watchlist` WHERE `player_name` = ?");
        query.setString(1, playerName);
        query.executeUpdate();
        query.close();

        query = query("INSERT INTO `gym_watchlist_log` " +
                "(`player_name`, `action`, `action_by`, `action_date`) " +
                "VALUES (?, 'rem', ?, NOW())");
        query.setString(1, playerName);
        query.setString(2, removedBy);
        query.executeUpdate();
        query.close();
    }

    /**
     * A VIP here is anyone whose vip_until is strictly after today.
     */
    public List<String> getVIPs() {
        List<String> vips = new ArrayList<String>();
        Query query = query("SELECT `player_name` FROM `gym_vips` WHERE `vip_until` > CURDATE()");
        if (query.executeQuery()) {
            while (query.next()) {
                vips.add(query.getString("player_name"));
            }
        }
        query.close();
        return vips;
    }

    /**
     * Lowercases the name before the lookup, matching how the VIP setters store names. A vip_until
     * equal to today does not count.
     */
    public boolean isVIP(String playerName) {
        playerName = playerName.toLowerCase();
        Query query = query("SELECT `id` FROM `gym_vips` WHERE `player_name` = ? AND `vip_until` > CURDATE()");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            query.close();
            return true;
        }
        query.close();
        return false;
    }

    /**
     * DATEDIFF gives the whole days from today to vip_until. Example: an end date three days ahead
     * gives 3. An end date of today or earlier gives 0 or a negative number, and both return 0.
     */
    public int getVIPDaysRemaining(String playerName) {
        playerName = playerName.toLowerCase();
        Query query = query("SELECT DATEDIFF(`vip_until`, CURDATE()) AS `days` FROM `gym_vips` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            int days = query.getInt("days");
            if (days > 0) {
                query.close();
                return days;
            }
        }
        query.close();
        return 0;
    }

    /**
     * Extends from the later of the stored end date and today. Example: with five days left,
     * adding 10 gives an end date 15 days from today; for an end date two days in the past, adding
     * 10 gives 10 days from today. A new row starts at today plus days. The change is logged
     * whether or not the write succeeded.
     */
    public boolean addVIPDays(String playerName, int days, String actor) {
        playerName = playerName.toLowerCase();
        boolean inDb = false;
        Query query = query("SELECT `id` FROM `gym_vips` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            inDb = query.next();
        }
        query.close();

        boolean ok;
        if (inDb) {
            query = query("UPDATE `gym_vips` SET " +
                    "`vip_until` = DATE_ADD(IF(`vip_until` > CURDATE(), `vip_until`, CURDATE()), INTERVAL ? DAY) " +
                    "WHERE `player_name` = ?");
            query.setInt(1, days);
            query.setString(2, playerName);
            ok = query.executeUpdate() > 0;
            query.close();

        } else {
            query = query("INSERT INTO `gym_vips` (`player_name`, `vip_until`) VALUES (?, DATE_ADD(CURDATE(), INTERVAL ? DAY))");
            query.setString(1, playerName);
            query.setInt(2, days);
            ok = query.executeUpdate() > 0;
            query.close();
        }

        logVIP(playerName, days, "add", actor);

        return ok;
    }

    /**
     * Unlike addVIPDays, this ignores any remaining time and sets the end date to exactly today
     * plus days. The change is logged as 'set'.
     */
    public boolean setVIPDays(String playerName, int days, String actor) {
        playerName = playerName.toLowerCase();
        boolean inDb = false;
        Query query = query("SELECT `id` FROM `gym_vips` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            inDb = query.next();
        }
        query.close();

        boolean ok;
        if (inDb) {
            query = query("UPDATE `gym_vips` SET `vip_until` = DATE_ADD(CURDATE(), INTERVAL ? DAY) WHERE `player_name` = ?");
            query.setInt(1, days);
            query.setString(2, playerName);
            ok = query.executeUpdate() > 0;
            query.close();

        } else {
            query = query("INSERT INTO `gym_vips` (`player_name`, `vip_until`) VALUES (?, DATE_ADD(CURDATE(), INTERVAL ? DAY))");
            query.setString(1, playerName);
            query.setInt(2, days);
            ok = query.executeUpdate() > 0;
            query.close();
        }

        logVIP(playerName, days, "set", actor);

        return ok;
    }

    /**
     * Matches names by prefix among rows updated in the last hour. It returns "0" when none match,
     * ">1" when several match, the server name when exactly one matches, and null when the query
     * fails. Example: "Ste" matching both "Steve" and "Stella" returns ">1". COUNT(*) always
     * yields exactly one row, so next() succeeds even when nothing matches.
     */
    public String getPlayerServer(String player) {
        String server = null;
        Query query = query("SELECT COUNT(*) AS `ct`, `player_name`, `server_name` FROM `player_server` " +
                "WHERE `player_name` LIKE ? AND `last_update` > DATE_SUB(NOW(), INTERVAL 1 HOUR)");
        query.setString(1, player+"%");
        if (query.executeQuery() && query.next()) {
            int count = query.getInt("ct");
            if (count == 0) server = "0";
            else if (count > 1) server = ">1";
            else server = query.getString("server_name");
        }
        query.close();
        return server;
    }

    /**
     * Assigns the player to the first live server for the game id in the datacenter. It returns
     * false without writing anything when that list is empty. The row-existence check runs first,
     * so a player with no candidate server is still looked up.
     */
    public boolean setPlayerServer(String playerName, int id, String datacenter) {
        boolean inDb = false;
        Query query = query("SELECT `id` FROM `player_server` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            inDb = true;
        }
        query.close();

        List<ServerStatus> serverList = getServerStatusesByGameModeId(id, datacenter);
        if (serverList.isEmpty()) return false;

        boolean ok;
        if (inDb) {
            query = query("UPDATE `player_server` SET `server_name` = ?, `display_name` = ?, `last_update` = NOW() " +
                    " WHERE `player_name` = ?");
            query.setString(1, serverList.get(0).serverName);
            query.setString(2, serverList.get(0).displayName);
            query.setString(3, playerName);
            ok = query.executeUpdate() > 0;
            query.close();

        } else {
            query = query("INSERT INTO `player_server` (`player_name`, `server_name`, `display_name`, `last_update`) " +
                    "VALUES (?, ?, ?, NOW())");
            // Parameters are bound out of order but with the correct indices: the player name goes
            // to 1, the server to 2 and the display name to 3.
            query.setString(2, serverList.get(0).serverName);
            query.setString(3, serverList.get(0).displayName);
            query.setString(1, playerName);
            ok = query.executeUpdate() > 0;
            query.close();
        }

        return ok;
    }

    /**
     * Checks for a row before deleting it. The DELETE alone would also be harmless when no row
     * exists.
     */
    public void delPlayerServer(String playerName) {
        boolean inDb = false;
        Query query = query("SELECT `id` FROM `player_server` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            inDb = true;
        }
        query.close();

        if (inDb) {
            query = query("DELETE FROM `player_server` WHERE `player_name` = ?");
            query.setString(1, playerName);
            query.executeUpdate();
            query.close();
        }
    }

    /**
     * The location is stored as "world,x,y,z,yaw", using block coordinates and the yaw cast to
     * int. Example: yaw 90.7 is stored as 90, and pitch is not saved. When data.location is null,
     * an update leaves the stored location column untouched and an insert omits it.
     */
    public boolean savePlayerData(String playerName, PlayerData data) {
        String location = null;
        if (data.location != null) {
            location = data.location.getWorld().getName() + "," + data.location.getBlockX() + "," + data.location.getBlockY() + "," + data.location.getBlockZ() + "," + (int)(data.location.getYaw());
        }

        boolean inDb = false;
        Query query = query("SELECT `id` FROM `gym_player_lobby_data` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            inDb = true;
        }
        query.close();

        boolean ok;
        if (inDb) {
            if (location == null) {
                query = query("UPDATE `gym_player_lobby_data` SET `data` = ? WHERE `player_name` = ?");
                query.setString(1, data.serialize());
                query.setString(2, playerName);

            } else {
                query = query("UPDATE `gym_player_lobby_data` SET `location` = ?, `data` = ? WHERE `player_name` = ?");
                query.setString(1, location);
                query.setString(2, data.serialize());
                query.setString(3, playerName);
            }
            ok = query.executeUpdate() > 0;
            query.close();

        } else {
            if (location == null) {
                query = query("INSERT INTO `gym_player_lobby_data` (`player_name`, `data`) VALUES (?, ?)");
                query.setString(1, playerName);
                query.setString(2, data.serialize());

            } else {
                query = query("INSERT INTO `gym_player_lobby_data` (`player_name`, `location`, `data`) VALUES (?, ?, ?)");
                query.setString(1, playerName);
                query.setString(2, location);
                query.setString(3, data.serialize());
            }
            ok = query.executeUpdate() > 0;
            query.close();
        }

        return ok;
    }

    /**
     * Loads saved data, restores the location when its world is loaded, then delivers pending
     * queued items into the stored inventory and saves again when anything was placed. It returns
     * null when the player has no saved row or an SQLException escapes. The world name is looked
     * up through the server, so this has to run where world access is allowed.
     */
    public PlayerData getPlayerData(String playerName) {
        try {
            String[] s = getPlayerDataFromDb(playerName);
            if (s != null) {
                PlayerData data = PlayerData.deserialize(s[1]);
                if (s[0] != null) {
                    try {
                        // The parsed location sits at the block corner with pitch 0, because only
                        // integer block coordinates and the yaw were saved. A malformed string, a
                        // missing part or an unloaded world leaves whatever location
                        // PlayerData.deserialize produced.
                        String[] l = s[0].split(",");
                        World world = Bukkit.getWorld(l[0]);
                        if (world != null) {
                            Location loc = new Location(world, Double.parseDouble(l[1]), Double.parseDouble(l[2]), Double.parseDouble(l[3]), Float.parseFloat(l[4]), 0f);
                            data.location = loc;
                        }
                    } catch (Exception e) {
                        // suppress empty exception
                    }
                }

                List<ItemToGive> toGive = getItemGiveQueue(playerName);
                if (toGive.size() > 0) {
                    boolean changed = false;
                    for (ItemToGive item : toGive) {
                        // Items are resolved by MagicItems internal name. Unknown names are
                        // skipped and stay pending in the queue for a later load.
                        ItemStack i = MagicItems.getItemByInternalName(item.item);
                        if (i == null) continue;

                        boolean give = true;
                        // For a unique item, finding a similar stack in the inventory or the ender
                        // chest marks the queue entry as given without adding another copy.
                        if (item.unique) {
                            for (int slot = 0; slot < data.inventory.length; slot++) {
                                if (data.inventory[slot] != null && data.inventory[slot].isSimilar(i)) {
                                    give = false;
                                    markItemGiven(playerName, item);
                                    break;
                                }
                            }
                            if (give) {
                                for (int slot = 0; slot < data.enderchest.length; slot++) {
                                    if (data.enderchest[slot] != null && data.enderchest[slot].isSimilar(i)) {
                                        give = false;
                                        markItemGiven(playerName, item);
                                        break;
                                    }
                                }
                            }
                        }

                        if (give) {
                            // markItemGiven updates only rows whose given_date is still null, so
                            // it succeeds only on the first empty slot. Later empty slots get
                            // false and stay empty. If the first call returns false, for example
                            // because the entry was already marked elsewhere, nothing is placed.
                            // With no empty slot the entry stays pending.
                            for (int slot = 0; slot < data.inventory.length; slot++) {
                                if (data.inventory[slot] == null) {
                                    i.setAmount(item.amount);
                                    if (markItemGiven(playerName, item)) {
                                        data.inventory[slot] = i;
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    // The save happens only when at least one item was placed. Entries that were
                    // only marked given, as unique duplicates, do not trigger it.
                    if (changed) {
                        savePlayerData(playerName, data);
                    }
                }

                return data;
            } else {
                return null;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("SQL ERROR ON RETRIEVE PLAYER DATA: " + playerName);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * value_int takes precedence. getObject is used to tell SQL NULL apart from a stored zero,
     * since getInt returns 0 for both. Rows where both columns are null are skipped.
     */
    public PlayerSettings getSettingsForPlayer(String playerName) {
        PlayerSettings settings = new PlayerSettings();
        Query query = query("SELECT `setting`, `value_int`, `value_string` FROM `mindcrack_player_settings` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            while (query.next()) {
                String setting = query.getString("setting");
                if (query.getObject("value_int") != null) {
                    settings.setSettingInt(setting, query.getInt("value_int"));
                } else {
                    String stringVal = query.getString("value_string");
                    if (stringVal != null) settings.setSettingString(setting, stringVal);
                }
            }
        }
        query.close();
        return settings;
    }

    /**
     * Returns an empty set when the player has no upgrades or the query fails.
     */
    public Set<String> getUpgradesForPlayer(String playerName) {
        Set<String> set = new HashSet<String>();
        Query query = query("SELECT `upgrade` FROM `mindcrack_player_upgrades` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            while (query.next()) {
                set.add(query.getString("upgrade"));
            }
        }
        query.close();
        return set;
    }

    public boolean addGold(String playerName, int gold, String cause) {
        return addGoldForPlayer(playerName, gold, cause);
    }

    /**
     * False when the player has no gold row.
     */
    public boolean hasGold(String playerName, int gold) {
        Query query = query("SELECT `gold` FROM `mindcrack_gold` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            if (query.getInt("gold") >= gold) {
                query.close();
                return true;
            }
        }
        query.close();
        return false;
    }

    /**
     * Returns 0 both for a player without a row and for a failed query.
     */
    public int getGold(String playerName) {
        Query query = query("SELECT `gold` FROM `mindcrack_gold` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            int gold = query.getInt("gold");
            query.close();
            return gold;
        }
        query.close();
        return 0;
    }

    /**
     * Subtracts without checking the balance, so it can go below zero. When the player has no row,
     * the method returns false, but the log entry with the negative amount is still written.
     */
    public boolean removeGold(String playerName, int gold, String cause) {
        Query query = query("UPDATE `mindcrack_gold` SET `gold` = `gold` - ? WHERE `player_name` = ?");
        query.setInt(1, gold);
        query.setString(2, playerName);
        boolean ok = query.executeUpdate() > 0;
        query.close();
        addGoldLog(playerName, -gold, cause);
        return ok;
    }


    /**
     * Updates the balance when a row exists and otherwise inserts one with the given amount. Both
     * branches write a log entry. The existence check and the write are separate statements.
     */
    private boolean addGoldForPlayer(String playerName, int gold, String cause) {
        boolean inDb = false;
        Query query = query("SELECT `id` FROM `mindcrack_gold` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            inDb = query.next();
        }
        query.close();
        if (inDb) {
            query = query("UPDATE `mindcrack_gold` SET `gold` = `gold` + ? WHERE `player_name` = ?");
            query.setInt(1, gold);
            query.setString(2, playerName);
            boolean ok = query.executeUpdate() > 0;
            query.close();
            addGoldLog(playerName, gold, cause);
            return ok;

        } else {
            query = query("INSERT INTO `mindcrack_gold` (`player_name`, `gold`) VALUES (?, ?)");
            query.setString(1, playerName);
            query.setInt(2, gold);
            boolean ok = query.executeUpdate() > 0;
            query.close();
            addGoldLog(playerName, gold, cause);
            return ok;
        }
    }

    private void addGoldLog(String player, int amount, String cause) {
        Query query = query("INSERT INTO `mindcrack_gold_log` (`player_name`, `amount`, `cause`) VALUES (?, ?, ?)");
        query.setString(1, player);
        query.setInt(2, amount);
        query.setString(3, cause);
        query.executeUpdate();
        query.close();
    }

    /**
     * Returns false and prints to standard output when no status row exists for the server. Rows
     * are created by setServerOnline.
     */
    public boolean performStatusUpdate(String server, int playerCount, String status, boolean joinable, int gameId) {
        Query query = query("UPDATE `mindcrack_status` SET `players_online` = ?, `status` = ?, `joinable` = ?, `game_id` = ?, `last_update` = NOW() " +
                "WHERE `server_name` = ?");
        query.setInt(1, playerCount);
        query.setString(2, status);
        query.setInt(3, joinable ? 1 : 0);
        query.setInt(4, gameId);
        query.setString(5, server);
        int count = query.executeUpdate();

        if (count == 0) {
            System.out.println("ERROR: COULD NOT UPDATE SERVER STATUS FOR " + server+", NO ENTRY IN DATABASE");
        }

        query.close();
        return count > 0;
    }

    /**
     * Counts current player rows per in-use server whose type_id is 2, least-populated first. The
     * LEFT JOIN keeps servers with no players, which get a count of 0. It returns null, not an
     * empty list, when the statement could not be prepared.
     */
    public List<Tuple<String,Integer>> getLobbysAndCounts() {
        Query query = query("SELECT b.`server_name` AS `lobby`, count(p.`player_name`) AS `count` " +
                "FROM `mindcrack_servers` s " +
                "JOIN `bungee_server` b ON b.`server` = s.`id` AND b.`in_use` = 1 " +
                "LEFT JOIN `player_server` p ON p.`server_name` = b.`server_name` " +
                "WHERE s.`type_id` = 2 " +
                "GROUP BY `lobby` " +
                "ORDER BY `count`");
        if (query.stmt == null) return null;
        List<Tuple<String,Integer>> lobbies = new ArrayList<Tuple<String, Integer>>();
        if (query.executeQuery()) {
            while (query.next()) {
                lobbies.add(new Tuple<String, Integer>(query.getString("lobby"), query.getInt("count")));
            }
        }
        query.close();
        return lobbies;
    }

    /**
     * Failures are logged and turned into an empty map, so callers cannot tell an error apart from
     * a statistic with no entries.
     */
    public LinkedHashMap<String, Integer> getTopPatronsByStatWithValue(String statisticName) {
        try {
            return retrieveTopPatronsByStatWithValue(statisticName);

        } catch (SQLException e) {
            plugin.getLogger().severe("SQL ERROR ON TOP PATRONS BY STAT RETRIEVE WITH VALUE: stat=" + statisticName);
            e.printStackTrace();
            return new LinkedHashMap<String, Integer>();
        }
    }

    /**
     * The log text on failure is the same as in getTopPatronsByStatWithValue, even though this
     * method ranks all players.
     */
    public LinkedHashMap<String, Integer> getTopPlayersByStatWithValue(String statisticName) {
        try {
            return retrieveTopPlayersByStatWithValue(statisticName);

        } catch (SQLException e) {
            plugin.getLogger().severe("SQL ERROR ON TOP PATRONS BY STAT RETRIEVE WITH VALUE: stat=" + statisticName);
            e.printStackTrace();
            return new LinkedHashMap<String, Integer>();
        }
    }

    /**
     * Returns up to 100 players ranked by temp_value, counting only rows updated within 14 days.
     * The LinkedHashMap keeps the rank order from the ORDER BY.
     */
    private LinkedHashMap<String, Integer> retrieveTopPatronsByStatWithValue(String statisticName) throws SQLException {
        int id = getStatisticId(statisticName);
        if (id == 0) return new LinkedHashMap<String, Integer>();

        LinkedHashMap<String, Integer> players = new LinkedHashMap<String, Integer>();
        Query query = query("SELECT sv.`player_name`, sv.`temp_value` AS `value`, " +
                "IF(v.`vip_until` >= CURDATE(), 1, 0) AS `vip` " +
                "FROM `gym_stat_values` sv " +
                "LEFT JOIN `gym_vips` v ON v.`player_name` = sv.`player_name` " +
                "WHERE `stat_id` = ? AND sv.`last_update` > DATE_SUB(NOW(), INTERVAL 14 DAY) AND sv.`player_name` != ':GLOBAL:' " +
                "ORDER BY sv.`temp_value` DESC, sv.`player_name` ASC " +
                "LIMIT 100");
        query.setInt(1, id);
        if (query.executeQuery()) {
            while (query.next()) {
                players.put(query.getString("player_name"), query.getInt("value"));
            }
        }
        query.close();
        return players;
    }

    /**
     * Returns up to 1000 players in rank order, with no recency filter. Rows named ':GLOBAL:' are
     * excluded as in the other rankings.
     */
    private LinkedHashMap<String, Integer> retrieveTopPlayersByStatWithValue(String statisticName) throws SQLException {
        int id = getStatisticId(statisticName);
        if (id == 0) return new LinkedHashMap<String, Integer>();

        LinkedHashMap<String, Integer> players = new LinkedHashMap<String, Integer>();
        Query query = query("SELECT sv.`player_name`, sv.`temp_value` AS `value`, " +
                "IF(v.`vip_until` >= CURDATE(), 1, 0) AS `vip` " +
                "FROM `gym_stat_values` sv " +
                "LEFT JOIN `gym_vips` v ON v.`player_name` = sv.`player_name` " +
                "WHERE `stat_id` = ? AND sv.`player_name` != ':GLOBAL:' " +
                "ORDER BY sv.`temp_value` DESC, sv.`player_name` ASC " +
                "LIMIT 1000");
        query.setInt(1, id);
        if (query.executeQuery()) {
            while (query.next()) {
                players.put(query.getString("player_name"), query.getInt("value"));
            }
        }
        query.close();
        return players;
    }

    /**
     * Checks the cache first and then the stats table by code. Ids found in the database are not
     * added to the cache here. It returns 0 when no row exists.
     */
    private int getStatisticId(String name) {
        if (this.statisticIds.containsKey(name)) {
            return this.statisticIds.get(name);
        }

        Query query = query("SELECT `stat_id` FROM `gym_stats` WHERE `code` = ?");
        if (query != null) {
            query.setString(1, name);
            if (query.executeQuery() && query.next()) {
                int id = query.getInt("stat_id");
                query.close();
                return id;
            }
            query.close();
        }
        return 0;
    }

    /**
     * Both the code and the display name are set to the given name. It returns the generated key,
     * 0 when no row was inserted and -1 on failure.
     */
    private int createStatistic(String name, GameMode gameMode, StatisticType type) throws SQLException {
        Query query = query("INSERT INTO `gym_stats` (`game_id`, `stat_type`, `code`, `name`) VALUES (?, ?, ?, ?)");
        query.setInt(1, gameMode.getGameModeId());
        query.setString(2, type.getCode());
        query.setString(3, name);
        query.setString(4, name);
        return query.executeInsert();
    }

    /**
     * Returns a StatValue of (0, 0) when the player has no row, so callers treat a missing row as
     * zero.
     */
    private StatValue getStatisticValue(String playerName, int id) {
        Query query = query("SELECT `value`, `temp_value` FROM `gym_stat_values` " +
                "WHERE `player_name` = ? AND `stat_id` = ?");
        query.setString(1, playerName);
        query.setInt(2, id);
        if (query.executeQuery() && query.next()) {
            int val = query.getInt("value");
            int tempVal = query.getInt("temp_value");
            query.close();
            return new StatValue(val, tempVal);
        }
        query.close();
        return new StatValue(0, 0);
    }

    /**
     * Tries an UPDATE first and inserts only when no row was affected.
     */
    private void setStatisticValue(String playerName, int id, StatValue value) {
        Query query = query("UPDATE `gym_stat_values` SET " +
                "`value` = ?, `temp_value` = ? " +
                "WHERE `player_name` = ? AND `stat_id` = ?");
        query.setInt(1, value.value);
        query.setInt(2, value.tempValue);
        query.setString(3, playerName);
        query.setInt(4, id);
        int count = query.executeUpdate();
        query.close();

        if (count == 0) {
            query = query("INSERT INTO `gym_stat_values` (`player_name`, `stat_id`, `value`, `temp_value`) " +
                    "VALUES (?, ?, ?, ?)");
            query.setString(1, playerName);
            query.setInt(2, id);
            query.setInt(3, value.value);
            query.setInt(4, value.tempValue);
            query.executeUpdate();
            query.close();
        }
    }

    /**
     * TOTAL and XP add the amount to both columns with a floor of zero. MAX and MIN keep the
     * larger or smaller value, RECENT overwrites both, and VARIABLE adds without a floor. Each
     * branch reads the current values and writes them back in separate statements.
     */
    private void performStatisticUpdate(StatisticUpdate update) {
        if (!this.statisticIds.containsKey(update.statistic)) {
            this.plugin.getLogger().warning("ATTEMPTED TO UPDATE UNREGISTERED STATISTIC: " + update.statistic);

        } else {
            int id = this.statisticIds.get(update.statistic);
            StatisticType type = this.statisticTypes.get(update.statistic);
            if (type == null) {
                return;

            } else if (type == StatisticType.TOTAL || type == StatisticType.XP) {
                StatValue val = getStatisticValue(update.playerName, id);
                int valnew = val.value + update.amount;
                if (valnew < 0) valnew = 0;
                int tempvalnew = val.tempValue + update.amount;
                if (tempvalnew < 0) tempvalnew = 0;
                if (val.value != valnew || val.tempValue != tempvalnew) {
                    setStatisticValue(update.playerName, id, new StatValue(valnew, tempvalnew));
                }

            } else if (type == StatisticType.MAX) {
                StatValue val = getStatisticValue(update.playerName, id);
                boolean changed = false;
                if (update.amount > val.value) {
                    val.value = update.amount;
                    changed = true;
                }
                if (update.amount > val.tempValue) {
                    val.tempValue = update.amount;
                    changed = true;
                }
                if (changed) setStatisticValue(update.playerName, id, val);

            } else if (type == StatisticType.MIN) {
                StatValue val = getStatisticValue(update.playerName, id);
                boolean changed = false;
                // A stored 0 counts as unset. Example: value 0 with amount 7 becomes 7 even though
                // 7 is larger. As a result, an amount of 0 is never kept as a minimum over an
                // earlier nonzero value.
                if (update.amount < val.value || val.value == 0) {
                    val.value = update.amount;
                    changed = true;
                }
                if (update.amount < val.tempValue || val.tempValue == 0) {
                    val.tempValue = update.amount;
                    changed = true;
                }
                if (changed) setStatisticValue(update.playerName, id, val);

            } else if (type == StatisticType.RECENT) {
                // Both columns are replaced by the latest amount, with no read first.
                setStatisticValue(update.playerName, id, new StatValue(update.amount, update.amount));

            } else if (type == StatisticType.VARIABLE) {
                // Unlike TOTAL, the sum is written back every time and may go negative.
                StatValue val = getStatisticValue(update.playerName, id);
                val.value += update.amount;
                val.tempValue += update.amount;
                setStatisticValue(update.playerName, id, val);
            }
        }
    }

    private void performKillUpdate(KillUpdate update) {
        Query query = query("INSERT INTO `gym_kills` " +
                "(`killer`, `killed`, `killer_display`, `killed_display`, `when`, `game_id`, `weapon`, `map`, `x`, `y`, `z`) " +
                "VALUES (?, ?, ?, ?, NOW(), ?, ?, ?, ?, ?, ?)");
        query.setString(1, update.killerName);
        query.setString(2, update.killedName);
        query.setString(3, update.killerDisplayName);
        query.setString(4, update.killedDisplayName);
        query.setInt(5, update.gameMode.getGameModeId());
        query.setString(6, update.weapon);
        query.setString(7, update.map);
        query.setInt(8, update.x);
        query.setInt(9, update.y);
        query.setInt(10, update.z);
        query.executeUpdate();
        query.close();
    }

    private void performCardUpdate(CardUpdate update) {
        // INSERT IGNORE skips rows the table's keys reject, so recording the same card again
        // causes no error.
        Query query = query("INSERT IGNORE INTO `gym_cards_collected` (`player_name`, `card_id`, `collected_date`) VALUES (?, ?, NOW())");
        query.setString(1, update.playerName);
        query.setInt(2, update.cardId);
        query.executeUpdate();
        query.close();
    }

    private void performItemToGiveUpdate(ItemToGiveUpdate update) {
        // Only the player, item, amount and queue date are set here. The unique flag read by
        // getItemGiveQueue keeps the table's default value.
        Query query = query("INSERT INTO `mindcrack_item_queue` " +
                "(`player_name`, `item`, `amount`, `queue_date`) " +
                "VALUES (?, ?, ?, NOW())");
        query.setString(1, update.playerName);
        query.setString(2, update.item);
        query.setInt(3, update.amount);
        query.executeUpdate();
        query.close();
    }

    private void performSettingUpdate(SettingUpdate update) {
        // An int value other than Settings.NO_VALUE takes precedence over a string value. A
        // setting update with neither is only logged.
        if (update.intVal != Settings.NO_VALUE) {
            insertUpdateSettingRecord(update.playerName, update.setting, update.intVal);

        } else if (update.stringVal != null) {
            insertUpdateSettingRecord(update.playerName, update.setting, update.stringVal);

        } else {
            this.plugin.getLogger().warning("NO VALUE ON SETTING: player=" + update.playerName + " setting=" + update.setting);
        }
    }

    /**
     * Runs an UPDATE and falls back to INSERT IGNORE when no row matched. executeUpdate has
     * already closed the first statement, so the close before the new query only closes its
     * results. value_string is left as it was, and getSettingsForPlayer prefers the int whenever
     * it is non-null.
     */
    private void insertUpdateSettingRecord(String playerName, String setting, int val) {
        Query query = query("UPDATE `mindcrack_player_settings` SET " +
                "`value_int` = ? WHERE `player_name` = ? AND `setting` = ?");
        query.setInt(1, val);
        query.setString(2, playerName);
        query.setString(3, setting);
        if (query.executeUpdate() == 0) {
            query.close();
            query = query("INSERT IGNORE INTO `mindcrack_player_settings` " +
                    "SET `player_name` = ?, `setting` = ?, `value_int` = ?");
            query.setString(1, playerName);
            query.setString(2, setting);
            query.setInt(3, val);
            query.executeUpdate();
        }
        query.close();
    }

    /**
     * Writes value_string only. An existing value_int on the same row still takes precedence when
     * settings are read back.
     */
    private void insertUpdateSettingRecord(String playerName, String setting, String val) {
        Query query = query("UPDATE `mindcrack_player_settings` SET " +
                "`value_string` = ? WHERE `player_name` = ? AND `setting` = ?");
        query.setString(1, val);
        query.setString(2, playerName);
        query.setString(3, setting);
        if (query.executeUpdate() == 0) {
            query.close();
            query = query("INSERT IGNORE INTO `mindcrack_player_settings` " +
                    "SET `player_name` = ?, `setting` = ?, `value_string` = ?");
            query.setString(1, playerName);
            query.setString(2, setting);
            query.setString(3, val);
            query.executeUpdate();
        }
        query.close();
    }

    private void performUpgradeUpdate(UpgradeUpdate update) {
        // INSERT IGNORE skips rows the table's keys reject, so the same upgrade can be granted
        // again without an error.
        Query query = query("INSERT IGNORE INTO `mindcrack_player_upgrades` SET `player_name` = ?, `upgrade` = ?");
        query.setString(1, update.playerName);
        query.setString(2, update.upgrade);
        query.executeUpdate();
        query.close();
    }

    /**
     * Logs SQLException without a stack trace. Other failures inside Query are printed and not
     * rethrown.
     */
    public void removeUpgradeRecord(String playerName, String upgrade) {
        try {
            deleteUpgradeEntry(playerName, upgrade);
        } catch (SQLException e) {
            plugin.getLogger().severe("SQL ERROR ON UPGRADE DELETE: player=" + playerName + "; upgrade=" + upgrade);
        }
    }

    private void deleteUpgradeEntry(String playerName, String upgrade) throws SQLException {
        Query query = query("DELETE FROM `mindcrack_player_upgrades` WHERE `player_name` = ? AND `upgrade` = ?");
        query.setString(1, playerName);
        query.setString(2, upgrade);
        query.executeUpdate();
        query.close();
    }

    private void performGoldUpdate(GoldUpdate update) {
        addGoldForPlayer(update.playerName, update.gold, update.cause);
    }

    /**
     * Returns {location, data}, where the location may be null. It returns null when no row exists
     * or the query fails.
     */
    private String[] getPlayerDataFromDb(String playerName) {
        Query query = query("SELECT `location`, `data` FROM `gym_player_lobby_data` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            String loc = query.getString("location");
            String data = query.getString("data");
            query.close();
            return new String[]{loc, data};
        }
        query.close();
        return null;
    }

    /**
     * Returns only entries not yet marked given, in the order the database returns them. unique is
     * true only when the column equals 1.
     */
    private List<ItemToGive> getItemGiveQueue(String playerName) throws SQLException {
        List<ItemToGive> list = new ArrayList<ItemToGive>();
        Query query = query("SELECT `id`, `item`, `amount`, `unique` FROM `mindcrack_item_queue` " +
                "WHERE `player_name` = ? AND `given_date` IS NULL");
        query.setString(1, playerName);
        if (query.executeQuery()) {
            while (query.next()) {
                list.add(new ItemToGive(query.getInt("id"), query.getString("item"), query.getInt("amount"),
                        query.getInt("unique") == 1));
            }
        }
        query.close();
        return list;
    }

    /**
     * The given_date IS NULL condition makes marking happen at most once per entry. A second call
     * for the same id returns false, and getPlayerData relies on that.
     */
    private boolean markItemGiven(String playerName, ItemToGive item) throws SQLException {
        Query query = query("UPDATE `mindcrack_item_queue` SET `given_date` = NOW() " +
                "WHERE `player_name` = ? AND `id` = ? AND `given_date` IS NULL");
        query.setString(1, playerName);
        query.setInt(2, item.id);
        boolean ok = query.executeUpdate() > 0;
        query.close();
        return ok;
    }

    /**
     * Appends to the VIP log, then mirrors the current end date into the history table. It extends
     * the latest history period that ends today or later; when none exists it starts a new period
     * from today. When the player has no VIP row, only the log entry is written.
     */
    private void logVIP(String playerName, int days, String action, String actor) {
        Query query = query("INSERT INTO `gym_vip_log` (`player_name`, `action`, `days`, `change_date`, `actor`) " +
                "VALUES (?, ?, ?, NOW(), ?)");
        query.setString(1, playerName);
        query.setString(2, action);
        query.setInt(3, days);
        query.setString(4, actor);
        query.executeUpdate();
        query.close();


        query = query("SELECT DATE_FORMAT(`vip_until`, '%Y-%m-%d') AS `vip_until` FROM `gym_vips` WHERE `player_name` = ?");
        query.setString(1, playerName);
        if (query.executeQuery() && query.next()) {
            String vipUntil = query.getString("vip_until");
            query.close();
            int histId = 0;
            // Only the history row with the latest end date is considered. Periods that ended
            // before today are left as they are and a new one is opened instead.
            query = query("SELECT `id` FROM `gym_vip_history` WHERE `player_name` = ? AND `end_date` >= CURDATE() ORDER BY `end_date` DESC LIMIT 1");
            query.setString(1, playerName);
            if (query.executeQuery() && query.next()) histId = query.getInt("id");
            query.close();

            if (histId > 0) {
                query = query("UPDATE `gym_vip_history` SET `end_date` = ? WHERE `id` = ?");
                query.setString(1, vipUntil);
                query.setInt(2, histId);
                query.executeUpdate();
                query.close();

            } else {
                query = query("INSERT INTO `gym_vip_history` (`player_name`, `start_date`, `end_date`) VALUES (?, CURDATE(), ?)");
                query.setString(1, playerName);
                query.setString(2, vipUntil);
                query.executeUpdate();
                query.close();
            }

        } else {
            query.close();
        }
    }

    /**
     * Wraps one pooled connection, one prepared statement and its latest result set. It lets
     * callers bind, run and read while SQLException stays inside, turning failures into null, 0,
     * false or -1 after printing the stack trace. Closing it releases the statement and results
     * but never the connection, which belongs to the pool.
     */
    public class Query {

        Connection connection;
        PreparedStatement stmt;
        String sql;
        /**
         * Set by executeQuery and executeInsert. It stays null until a query runs, and next and
         * the getters return defaults in that case.
         */
        ResultSet results;

        Query(Connection connection, PreparedStatement stmt, String sql) {
            this.connection = connection;
            this.stmt = stmt;
            this.sql = sql;
        }

        public void setString(int index, String string) {
            try {
                if (stmt != null) stmt.setString(index, string);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        public void setInt(int index, int i) {
            try {
                if (stmt != null) stmt.setInt(index, i);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Queries slower than 3000 ms are logged with their SQL text. On failure it closes this
         * Query and the underlying connection, so the pool reopens that slot the next time
         * getConnection reaches it.
         */
        public boolean executeQuery() {
            if (stmt == null) return false;
            try {
                long start = System.currentTimeMillis();
                results = stmt.executeQuery();
                if (System.currentTimeMillis() - start > 3000) {
                    plugin.getLogger().warning("LONG QUERY TIME: " + (System.currentTimeMillis() - start) + "ms; " + sql);
                }
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                close();
                try {
                    connection.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }

        /**
         * The statement is always closed in the finally block, so each Query can run only one
         * update. Binding or executing it again afterwards fails and only prints the exception. A
         * failure also closes the pooled connection so that it gets reopened later.
         */
        public int executeUpdate() {
            if (stmt == null) return -1;
            try {
                long start = System.currentTimeMillis();
                int ret = stmt.executeUpdate();
                if (System.currentTimeMillis() - start > 2000) {
                    plugin.getLogger().warning("LONG QUERY TIME: " + (System.currentTimeMillis() - start) + "ms; " + sql);
                }
                return ret;
            } catch (SQLException e) {
                e.printStackTrace();
                try {
                    connection.close();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
            } finally {
                try {
                    stmt.close();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
            }
            return -1;
        }

        /**
         * Returns the first generated key from the inserted row. It returns 0 when no row was
         * affected or the driver reported no key, and -1 when there is no statement or an error
         * occurs. The results and the statement are closed in the finally block.
         */
        public int executeInsert() {
            if (stmt == null) return -1;
            try {
                long start = System.currentTimeMillis();
                int ret = 0;
                if (stmt.executeUpdate() > 0) {
                    results = stmt.getGeneratedKeys();
                    if (results.next()) {
                        ret = results.getInt(1);
                    }
                }
                if (System.currentTimeMillis() - start > 2000) {
                    plugin.getLogger().warning("LONG QUERY TIME: " + (System.currentTimeMillis() - start) + "ms; " + sql);
                }
                return ret;
            } catch (SQLException e) {
                e.printStackTrace();
                try {
                    connection.close();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
            } finally {
                try {
                    if (results != null) results.close();
                    stmt.close();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
            }
            return -1;
        }

        /**
         * Returns false when no query has run or it failed. That makes the common executeQuery()
         * && next() check safe when the statement is missing.
         */
        public boolean next() {
            if (stmt != null && results != null) {
                try {
                    return results.next();

                } catch (SQLException e) {
                    e.printStackTrace();
                    try {
                        connection.close();
                    } catch (SQLException ee) {
                        ee.printStackTrace();
                    }
                }
            }
            return false;
        }

        public String getString(String column) {
            try {
                if (stmt == null || results == null || this.results.isClosed()) return null;
                return this.results.getString(column);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns 0 for a missing result set and, following JDBC, also for SQL NULL. getObject is
         * the way to tell these cases apart.
         */
        public int getInt(String column) {
            try {
                if (stmt == null || results == null || this.results.isClosed()) return 0;
                return this.results.getInt(column);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return 0;
        }

        public Object getObject(String column) {
            try {
                if (stmt == null || results == null || this.results.isClosed()) return null;
                return this.results.getObject(column);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The results and the statement are closed only if present. Closing an already closed JDBC
         * statement has no effect, so calling this after executeUpdate is harmless. The connection
         * is left open on purpose.
         */
        public void close() {
            if (results != null) {
                try {
                    results.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }


    public class ConnectionPool {
        String host, user, pass, db;
        /**
         * Fixed-size array. A slot is null when opening failed, and getConnection refills closed
         * or null slots lazily.
         */
        private Connection[] connections;
        /**
         * Index of the last slot handed out. getConnection advances it before each use.
         */
        private int current = 0;

        /**
         * Opens every slot right away. Failed opens leave null slots that getConnection retries
         * later. A poolSize of 0 gives a pool that never returns a connection.
         */
        public ConnectionPool(String host, String user, String pass, String db, int poolSize) {
            this.host = host;
            this.user = user;
            this.pass = pass;
            this.db = db;
            this.connections = new Connection[poolSize];
            for (int i = 0; i < connections.length; i++) {
                connections[i] = openConnection();
            }
        }

        /**
         * True as soon as any slot holds an open connection.
         */
        public boolean isConnected() {
            for (int i = 0; i < connections.length; i++) {
                try {
                    if (connections[i] != null && !connections[i].isClosed()) return true;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Hands out slots round-robin, starting at the slot after the last one used. Example with
         * three slots and current at 0: the calls get slots 1, 2, 0, 1, and so on. A closed or
         * null slot is reopened on the spot. Each slot is tried at most once per call, and the
         * method returns null when none can be opened. The same connection may be shared by
         * callers at the same time.
         */
        public Connection getConnection() {
            int attempts = 0;
            while (attempts++ < connections.length) {
                current++;
                int c = current;
                if (current >= connections.length) current = 0;
                if (c >= connections.length) c = 0;
                try {
                    if (connections[c] == null || connections[c].isClosed()) {
                        System.out.println("DB: RECONNECTING CONN " + c);
                        connections[c] = openConnection();
                        if (connections[c] != null) return connections[c];
                    } else {
                        return connections[c];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Closes every open slot but leaves the closed objects in the array. A later getConnection
         * would reopen them.
         */
        protected void close() {
            for (int i = 0; i < connections.length; i++) {
                try {
                    if (connections[i] != null) connections[i].close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        private Connection openConnection() {
            try {
                return DriverManager.getConnection("jdbc:mysql://" + host + "/" + db, user, pass);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * One pending row from the item queue. id is the row key that markItemGiven uses. unique means
     * the item is skipped when a similar stack is already in the inventory or the ender chest.
     */
    private class ItemToGive {
        int id;
        String item;
        int amount;
        boolean unique;

        public ItemToGive(int id, String item, int amount, boolean unique) {
            this.id = id;
            this.item = item;
            this.amount = amount;
            this.unique = unique;
        }
    }
}
