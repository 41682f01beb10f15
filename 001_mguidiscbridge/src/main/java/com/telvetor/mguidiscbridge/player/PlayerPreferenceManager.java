/*
 * Keeps an in-memory map of player preferences keyed by UUID. The map is filled at construction
 * from a shared PreferencePersistence or from data/players.yml, and written back whole on each
 * save. The ready and closed flags gate this: ready is true only after a successful load and is
 * pushed into each PlayerPreference, while closed stops writes and reloads for this instance.
 * prepareForReload and closeForReload store pending changes, refreshAfterHostReload re-reads
 * storage, and pause holds preferences back until that re-read. Name lookups combine this map with
 * the server's online and offline players.
 */
package com.telvetor.mguidiscbridge.player;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.config.AdditiveYamlMigration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads and saves player preferences: data/players.yml, or the edition's shared persistence when one is handed in.
 */
public final class PlayerPreferenceManager {
    private final MailboxGUIDiscBridgePlugin plugin;
    private final PreferencePersistence persistence;
    private final File playersFile;
    /**
     * Insertion order follows the loaded records, so saved files keep their player order.
     */
    private final Map<UUID, PlayerPreference> preferences = new LinkedHashMap<>();
    /**
     * False until a load succeeds and again after pause(); while it is false, write stores
     * nothing.
     */
    private boolean ready;
    /**
     * Set by closeForReload or close and never cleared; it blocks writes and
     * refreshAfterHostReload.
     */
    private boolean closed;

    public record KnownPlayer(UUID uniqueId, String name) {
        public UUID getUniqueId() { return uniqueId; }

        public String getName() { return name; }
    }

    public PlayerPreferenceManager(MailboxGUIDiscBridgePlugin plugin, PreferencePersistence persistence) {
        this.plugin = plugin;
        this.persistence = persistence;
        this.playersFile = new File(plugin.getDataFolder(), "data/players.yml");
        // Loads immediately; a failed load leaves the manager constructed but not ready.
        load();
    }

    private void load() {
        // Cleared first, so a failed reload leaves no stale entries rather than a mix of old and
        // new.
        preferences.clear();
        ready = false;
        try {
            Map<UUID, PlayerPreference.Snapshot> records = persistence != null ? persistence.load() : loadLocal();
            records.forEach((uuid, snapshot) -> {
                PlayerPreference preference = new PlayerPreference(uuid, snapshot.name());
                preference.apply(snapshot);
                preferences.put(uuid, preference);
            });
            ready = true;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            // Preferences stay unavailable (and the file untouched) until they can be read.
            plugin.getLogger().warning("Player Discord preferences could not be loaded: " + exception.getMessage());
        }
        // Runs after both outcomes; on failure the map is empty, so this only affects loaded
        // entries.
        preferences.values().forEach(preference -> preference.setPersistenceReady(ready));
    }

    private Map<UUID, PlayerPreference.Snapshot> loadLocal() throws IOException, InvalidConfigurationException {
        Map<UUID, PlayerPreference.Snapshot> records = new LinkedHashMap<>();
        // A missing file is an empty, successful load, so a first start is ready.
        if (!playersFile.exists()) return records;
        YamlConfiguration players = AdditiveYamlMigration.load(playersFile);
        ConfigurationSection section = players.getConfigurationSection("players");
        if (section == null) return records;
        for (String uuidText : section.getKeys(false)) {
            UUID uuid;
            // A bad top-level key is skipped with a warning; a key that is not a section is
            // skipped silently.
            try { uuid = UUID.fromString(uuidText); } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid UUID in data/players.yml: " + uuidText);
                continue;
            }
            ConfigurationSection record = section.getConfigurationSection(uuidText);
            if (record == null) continue;
            Map<UUID, String> ignored = new LinkedHashMap<>();
            ConfigurationSection ignoredSection = record.getConfigurationSection("ignored-players");
            if (ignoredSection != null) {
                for (String ignoredText : ignoredSection.getKeys(false)) {
                    // Each ignored entry maps a UUID to the stored name, falling back to the UUID
                    // text when no name is stored.
                    try { ignored.put(UUID.fromString(ignoredText), ignoredSection.getString(ignoredText, ignoredText)); }
                    catch (IllegalArgumentException ignoredUuid) {
                        plugin.getLogger().warning("Skipping invalid ignored player UUID in data/players.yml: " + ignoredText);
                    }
                }
            }
            // A blank language becomes null, the same state write treats as absent; booleans
            // default to false and the name defaults to the UUID text.
            String language = record.getString("discord-message-language", "");
            records.put(uuid, new PlayerPreference.Snapshot(record.getString("name", uuidText),
                    record.getBoolean("notifications-enabled", false), record.getBoolean("online-dms-enabled", false),
                    record.getBoolean("ignore-admin-mail", false), language == null || language.isBlank() ? null : language, ignored));
        }
        return records;
    }

    /** Writes every preference; false when they could not be stored. */
    private boolean write() {
        // When closed this returns false. When open but not ready it returns true without writing,
        // so a file that could not be read is never overwritten with partial data.
        if (!ready || closed) return !closed;
        Map<UUID, PlayerPreference.Snapshot> records = new LinkedHashMap<>();
        preferences.forEach((uuid, preference) -> records.put(uuid, preference.snapshot()));
        try {
            if (persistence != null) {
                persistence.save(records);
                return true;
            }
            // The whole file is rebuilt from the map, so players no longer in the map disappear
            // from it.
            YamlConfiguration players = new YamlConfiguration();
            players.createSection("players");
            records.forEach((uuid, snapshot) -> {
                Map<String, Object> values = snapshot.values();
                // The schema key, an unset language and an empty ignore list are left out, and
                // loadLocal reads them back as defaults.
                values.remove("schema");
                if (snapshot.language() == null) values.remove("discord-message-language");
                if (snapshot.ignored().isEmpty()) values.remove("ignored-players");
                players.set("players." + uuid, values);
            });
            AdditiveYamlMigration.saveAtomic(players, playersFile.toPath());
            return true;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().severe("Failed to save player Discord preferences: " + exception.getMessage());
            return false;
        }
    }

    public void save() {
        // The result is discarded; write logs any failure.
        write();
    }

    public boolean isReady(UUID playerUuid) {
        // The answer depends only on the manager's state, not on the given player.
        return ready && !closed;
    }

    public PlayerPreference get(UUID playerUuid) {
        return playerUuid == null ? null : preferences.get(playerUuid);
    }

    public PlayerPreference getOrCreate(UUID playerUuid, String playerName) {
        PlayerPreference preference = preferences.get(playerUuid);
        if (preference == null) {
            preference = new PlayerPreference(playerUuid, playerName);
            // A new entry takes the current ready flag, so it matches the loaded entries.
            preference.setPersistenceReady(ready);
            preferences.put(playerUuid, preference);
        } else {
            // An existing entry picks up the latest name, e.g. after a rename.
            preference.setPlayerName(playerName);
        }
        return preference;
    }

    /**
     * The first case-insensitive match wins: online players, then stored names, then the server's
     * offline players; null when none match.
     */
    public KnownPlayer findKnownPlayerIdentity(String playerName) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(playerName)) return new KnownPlayer(online.getUniqueId(), online.getName());
        }
        for (PlayerPreference preference : preferences.values()) {
            if (playerName.equalsIgnoreCase(preference.getPlayerName())) {
                return new KnownPlayer(preference.getPlayerUuid(), preference.getPlayerName());
            }
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (playerName.equalsIgnoreCase(offline.getName())) return new KnownPlayer(offline.getUniqueId(), offline.getName());
        }
        return null;
    }

    public String getKnownPlayerName(UUID playerUuid) {
        if (playerUuid == null) return null;
        PlayerPreference preference = preferences.get(playerUuid);
        if (preference != null && preference.getPlayerName() != null && !preference.getPlayerName().isBlank()) {
            return preference.getPlayerName();
        }
        Player online = Bukkit.getPlayer(playerUuid);
        // A stored non-blank name comes first, then the online player, then the offline record,
        // which may give null.
        return online != null ? online.getName() : Bukkit.getOfflinePlayer(playerUuid).getName();
    }

    public List<String> getKnownPlayerNames() {
        // Keyed by lowercase name, so each name appears once with the first source's spelling;
        // e.g. online "Steve" and stored "steve" give one entry, "Steve".
        Map<String, String> names = new LinkedHashMap<>();
        for (Player online : Bukkit.getOnlinePlayers()) names.put(online.getName().toLowerCase(Locale.ROOT), online.getName());
        for (PlayerPreference preference : preferences.values()) {
            String name = preference.getPlayerName();
            if (name != null && !name.isBlank()) names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && !name.isBlank()) names.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
        return new ArrayList<>(names.values());
    }

    public int getLoadedPreferenceCount() {
        return preferences.size();
    }

    public boolean hasSharedPersistence() {
        return persistence != null;
    }

    /** Stores pending changes before a reload; false keeps everything loaded. */
    public boolean prepareForReload() {
        return write();
    }

    /** Stores and retires this manager for a reload; false when the final save failed. */
    public boolean closeForReload() {
        // Closes only after a successful write, so a failed save leaves this manager usable.
        if (!write()) return false;
        closed = true;
        return true;
    }

    public void close() {
        // Nothing is written here, so unsaved changes are dropped.
        closed = true;
    }

    /** Reads the stored preferences again after MailboxGUI reloaded. */
    public void refreshAfterHostReload() {
        // A closed manager never reloads.
        if (!closed) load();
    }

    /** Makes preferences unavailable (notifications held back) until the next refresh. */
    public void pause() {
        // Only readiness is cleared; the entries stay in memory until the next load replaces them.
        ready = false;
        preferences.values().forEach(preference -> preference.setPersistenceReady(false));
    }
}
