-- GennsGym's tables, for MariaDB or MySQL. The plugin creates none itself: load this file once into its database.

CREATE TABLE `mindcrack_servers` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `datacenter` VARCHAR(16) NOT NULL DEFAULT 'US',
  `type_id` INT NOT NULL DEFAULT 1
);

CREATE TABLE `mindcrack_games` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `custom_icon` VARCHAR(64) NULL
);

CREATE TABLE `bungee_server` (
  `server_name` VARCHAR(64) NOT NULL PRIMARY KEY,
  `display_name` VARCHAR(64) NOT NULL,
  `address` VARCHAR(64) NOT NULL,
  `server` INT NOT NULL,
  `in_use` TINYINT NOT NULL DEFAULT 1,
  `custom_icon` VARCHAR(64) NULL,
  UNIQUE KEY (`address`)
);

CREATE TABLE `mindcrack_status` (
  `server_name` VARCHAR(64) NOT NULL PRIMARY KEY,
  `game_id` INT NOT NULL,
  `status` VARCHAR(64) NOT NULL DEFAULT '',
  `online` TINYINT NOT NULL DEFAULT 0,
  `joinable` TINYINT NOT NULL DEFAULT 1,
  `players_online` INT NOT NULL DEFAULT 0,
  `start_time` DATETIME NULL,
  `last_update` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE `player_server` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL UNIQUE,
  `server_name` VARCHAR(64) NOT NULL,
  `display_name` VARCHAR(64) NOT NULL,
  `last_update` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE `gym_stats` (
  `stat_id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `game_id` INT NOT NULL,
  `stat_type` VARCHAR(4) NOT NULL,
  `code` VARCHAR(64) NOT NULL UNIQUE,
  `name` VARCHAR(64) NOT NULL
);

CREATE TABLE `gym_stat_values` (
  `player_name` VARCHAR(32) NOT NULL,
  `stat_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  `temp_value` INT NOT NULL DEFAULT 0,
  `last_update` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`player_name`, `stat_id`)
);

CREATE TABLE `gym_kills` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `killer` VARCHAR(32) NOT NULL,
  `killed` VARCHAR(32) NOT NULL,
  `killer_display` VARCHAR(64) NOT NULL DEFAULT '',
  `killed_display` VARCHAR(64) NOT NULL DEFAULT '',
  `when` DATETIME NOT NULL,
  `game_id` INT NOT NULL,
  `weapon` VARCHAR(64) NOT NULL DEFAULT '',
  `map` VARCHAR(64) NOT NULL DEFAULT '',
  `x` INT NOT NULL DEFAULT 0,
  `y` INT NOT NULL DEFAULT 0,
  `z` INT NOT NULL DEFAULT 0
);

CREATE TABLE `gym_cards_collected` (
  `player_name` VARCHAR(32) NOT NULL,
  `card_id` INT NOT NULL,
  `collected_date` DATETIME NOT NULL,
  PRIMARY KEY (`player_name`, `card_id`)
);

CREATE TABLE `mindcrack_item_queue` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `item` VARCHAR(64) NOT NULL,
  `amount` INT NOT NULL DEFAULT 1,
  `unique` TINYINT NOT NULL DEFAULT 0,
  `queue_date` DATETIME NOT NULL,
  `given_date` DATETIME NULL
);

CREATE TABLE `mindcrack_player_settings` (
  `player_name` VARCHAR(32) NOT NULL,
  `setting` VARCHAR(64) NOT NULL,
  `value_int` INT NULL,
  `value_string` VARCHAR(255) NULL,
  PRIMARY KEY (`player_name`, `setting`)
);

CREATE TABLE `mindcrack_player_upgrades` (
  `player_name` VARCHAR(32) NOT NULL,
  `upgrade` VARCHAR(64) NOT NULL,
  PRIMARY KEY (`player_name`, `upgrade`)
);

CREATE TABLE `mindcrack_gold` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL UNIQUE,
  `gold` INT NOT NULL DEFAULT 0
);

CREATE TABLE `mindcrack_gold_log` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `amount` INT NOT NULL,
  `cause` VARCHAR(32) NOT NULL
);

CREATE TABLE `gym_vips` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL UNIQUE,
  `vip_until` DATE NOT NULL
);

CREATE TABLE `gym_vip_log` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `action` VARCHAR(8) NOT NULL,
  `days` INT NOT NULL,
  `change_date` DATETIME NOT NULL,
  `actor` VARCHAR(32) NOT NULL DEFAULT ''
);

CREATE TABLE `gym_vip_history` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `start_date` DATE NOT NULL,
  `end_date` DATE NOT NULL
);

CREATE TABLE `gym_watchlist` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `reason` VARCHAR(255) NOT NULL,
  `added_by` VARCHAR(32) NOT NULL,
  `added_date` DATETIME NOT NULL
);

CREATE TABLE `gym_watchlist_log` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL,
  `action` VARCHAR(8) NOT NULL,
  `action_by` VARCHAR(32) NOT NULL,
  `action_date` DATETIME NOT NULL,
  `action_reason` VARCHAR(255) NULL
);

CREATE TABLE `gym_player_lobby_data` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_name` VARCHAR(32) NOT NULL UNIQUE,
  `location` VARCHAR(128) NULL,
  `data` MEDIUMTEXT NOT NULL
);
