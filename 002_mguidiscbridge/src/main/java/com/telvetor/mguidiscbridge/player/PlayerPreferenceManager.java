package com.telvetor.mguidiscbridge.player;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds all player preferences in memory and mirrors them to data/players.yml. The map is
 * authoritative: save() rebuilds the whole "players" section from it.
 */
public final class PlayerPreferenceManager {

    private final MailboxGUIDiscBridgePlugin plugin;
    private final File playersFile;
    private FileConfiguration playersConfig;
    private final Map<UUID, PlayerPreference> preferences = new LinkedHashMap<>();

    public PlayerPreferenceManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "data/players.yml");
        load();
    }

    public void load() {
        // Cleared first so a reload drops entries no longer in the file. Any unsaved in-memory
        // changes are lost.
        preferences.clear();

        if (!playersFile.exists()) {
            // Copies the bundled default only when the file is missing. The false flag never
            // overwrites an existing file.
            plugin.saveResource("data/players.yml", false);
        }

        playersConfig = YamlConfiguration.loadConfiguration(playersFile);
        ConfigurationSection playersSection = playersConfig.getConfigurationSection("players");
        if (playersSection == null) {
            return;
        }

        for (String uuidText : playersSection.getKeys(false)) {
            UUID uuid;
            try {
                // A bad key is skipped with a warning rather than failing the load. Because save()
                // rebuilds from memory, that entry is gone from the file after the next save.
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid UUID in data/players.yml: " + uuidText);
                continue;
            }

            String basePath = "players." + uuidText;
            // With no stored name, the UUID text is used as the name.
            String name = playersConfig.getString(basePath + ".name", uuidText);
            PlayerPreference preference = new PlayerPreference(uuid, name);
            preference.setNotificationsEnabled(playersConfig.getBoolean(basePath + ".notifications-enabled", false));
            preference.setOnlineDmsEnabled(playersConfig.getBoolean(basePath + ".online-dms-enabled", false));
            preference.setIgnoreAdminMail(playersConfig.getBoolean(basePath + ".ignore-admin-mail", false));
            // Goes through the setter so a stored code is normalised, and a blank one becomes
            // null.
            preference.setDiscordMessageLanguageCode(
                    playersConfig.getString(basePath + ".discord-message-language", null)
            );

            ConfigurationSection ignoredPlayersSection = playersConfig.getConfigurationSection(basePath + ".ignored-players");
            if (ignoredPlayersSection != null) {
                for (String ignoredUuidText : ignoredPlayersSection.getKeys(false)) {
                    try {
                        UUID ignoredUuid = UUID.fromString(ignoredUuidText);
                        // Invalid UUIDs here skip only that entry. A missing name falls back to
                        // the UUID text.
                        String ignoredName = ignoredPlayersSection.getString(ignoredUuidText, ignoredUuidText);
                        preference.ignorePlayer(ignoredUuid, ignoredName);
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Skipping invalid ignored player UUID in data/players.yml: " + ignoredUuidText);
                    }
                }
            }

            preferences.put(uuid, preference);
        }
    }

    public void save() {
        if (playersConfig == null) {
            playersConfig = new YamlConfiguration();
        }

        // Wiping the section first means removed players and unignored senders disappear from the
        // file, not just changed values.
        playersConfig.set("players", null);
        for (PlayerPreference preference : preferences.values()) {
            String basePath = "players." + preference.getPlayerUuid();
            playersConfig.set(basePath + ".name", preference.getPlayerName());
            playersConfig.set(basePath + ".notifications-enabled", preference.isNotificationsEnabled());
            playersConfig.set(basePath + ".online-dms-enabled", preference.isOnlineDmsEnabled());
            playersConfig.set(basePath + ".ignore-admin-mail", preference.isIgnoreAdminMail());
            // A null language removes the key rather than writing an empty value.
            playersConfig.set(basePath + ".discord-message-language", preference.getDiscordMessageLanguageCode());

            if (preference.getIgnoredPlayers().isEmpty()) {
                playersConfig.set(basePath + ".ignored-players", null);
                continue;
            }

            for (Map.Entry<UUID, String> entry : preference.getIgnoredPlayers().entrySet()) {
                playersConfig.set(
                        basePath + ".ignored-players." + entry.getKey(),
                        entry.getValue()
                );
            }
        }

        try {
            // A write failure is only logged. In-memory preferences stay intact and are written
            // again by the next successful save.
            playersConfig.save(playersFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save data/players.yml: " + exception.getMessage());
        }
    }

    /**
     * Lookup only: an unknown or null UUID gives null and nothing is created.
     */
    public PlayerPreference get(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }

        return preferences.get(playerUuid);
    }

    /**
     * A new entry starts with every flag off and no language. For an existing entry, the name is
     * updated only when the new one is non-blank.
     */
    public PlayerPreference getOrCreate(UUID playerUuid, String playerName) {
        PlayerPreference preference = preferences.get(playerUuid);
        if (preference == null) {
            preference = new PlayerPreference(playerUuid, playerName);
            preferences.put(playerUuid, preference);
        } else {
            preference.setPlayerName(playerName);
        }

        return preference;
    }

    /**
     * Case-insensitive match, online players first, then players who have joined before. The first
     * hit wins and null means no match. Offline names can be null, hence the check.
     */
    public OfflinePlayer findKnownPlayerByName(String playerName) {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer.getName().equalsIgnoreCase(playerName)) {
                return onlinePlayer;
            }
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(playerName)) {
                return offlinePlayer;
            }
        }

        return null;
    }

    /**
     * Resolution order: stored name, then online player, then offline record. The result can still
     * be null for a never-seen UUID.
     */
    public String getKnownPlayerName(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }

        PlayerPreference preference = preferences.get(playerUuid);
        if (preference != null && preference.getPlayerName() != null && !preference.getPlayerName().isBlank()) {
            return preference.getPlayerName();
        }

        Player onlinePlayer = Bukkit.getPlayer(playerUuid);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUuid);
        return offlinePlayer.getName();
    }

    /**
     * Case-insensitive de-duplication where the first source wins: online names, then stored
     * names, then offline names. For example, online "Steve" plus stored "steve" gives only
     * "Steve". The list keeps that insertion order.
     */
    public List<String> getKnownPlayerNames() {
        Map<String, String> namesByLowercase = new LinkedHashMap<>();

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            namesByLowercase.put(onlinePlayer.getName().toLowerCase(), onlinePlayer.getName());
        }

        for (PlayerPreference preference : preferences.values()) {
            String name = preference.getPlayerName();
            if (name != null && !name.trim().isEmpty()) {
                namesByLowercase.putIfAbsent(name.toLowerCase(), name);
            }
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            String name = offlinePlayer.getName();
            if (name != null && !name.trim().isEmpty()) {
                namesByLowercase.putIfAbsent(name.toLowerCase(), name);
            }
        }

        return new ArrayList<>(namesByLowercase.values());
    }

    public int getLoadedPreferenceCount() {
        return preferences.size();
    }
}
