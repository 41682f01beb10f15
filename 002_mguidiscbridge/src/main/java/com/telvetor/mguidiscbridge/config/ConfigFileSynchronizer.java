/*
 * Keeps the plugin's config.yml on disk in line with the config.yml bundled in the plugin jar.
 * synchronizeConfig drives the whole pass. It prunes the managed backup folder, loads the on-disk
 * file and the bundled template, moves legacy keys to their new paths in memory, strips
 * edition-controlled keys, and decides whether anything changed. Only then does it copy the
 * current file to a single managed backup. It then saves one of two results: a merge of current
 * values into the template when config-version differs, or the current config with the missing
 * template keys added. On first run the default file is written and stripped with no backup.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Synchronizes an existing config.yml with the structure of the bundled template.
 *
 * When the config version changes, existing values are copied into the bundled template
 * where the same key exists; otherwise only missing settings are added.
 */
public final class ConfigFileSynchronizer {
    /**
     * The only file kept inside backups/config. Each sync overwrites it, and the cleanup deletes
     * every other entry in that folder.
     */
    private static final String MANAGED_BACKUP_FILE_NAME = "config-before-sync.yml";
    private static final String VERSION_PATH = "config-version";

    private final MailboxGUIDiscBridgePlugin plugin;

    public ConfigFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void synchronizeConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        // On first run there is nothing to merge. The bundled default is written out and the
        // edition-controlled keys are removed from it on disk.
        if (!configFile.exists()) {
            plugin.saveDefaultConfig();
            removeHiddenConfigOptions(configFile);
            cleanupManagedConfigBackupFolder();
            return;
        }

        // Pruning runs before any early return, so stray files in the backup folder are removed
        // even when nothing needs syncing.
        cleanupManagedConfigBackupFolder();

        YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaultConfig = loadDefaultConfig();
        if (defaultConfig == null) {
            plugin.getLogger().warning("Could not synchronize config.yml because the bundled default config.yml was not found.");
            return;
        }

        // Changes made by migrateKnownValues are detected by comparing the YAML text before and
        // after the call. Any difference sets valuesMigrated.
        String unmigratedConfig = currentConfig.saveToString();
        migrateKnownValues(currentConfig, defaultConfig);
        boolean valuesMigrated = !unmigratedConfig.equals(currentConfig.saveToString());

        String currentVersion = getVersionValue(currentConfig);
        String defaultVersion = getVersionValue(defaultConfig);
        // A template without a version never counts as a version change. A current file with no
        // version reads as "", so a template version of "4" against a missing one gives true.
        boolean versionChanged = !defaultVersion.isBlank() && !Objects.equals(currentVersion, defaultVersion);

        // This mutates currentConfig in memory, so the missing-key scan below sees the config
        // after the hidden keys are gone.
        boolean hiddenConfigChanged = removeHiddenConfigOptions(currentConfig);
        Set<String> missingKeys = findMissingValueKeys(currentConfig, defaultConfig);

        // With no version change, no missing keys, no hidden keys and no migrated values, the file
        // is left untouched and no backup is made.
        if (!versionChanged && missingKeys.isEmpty() && !hiddenConfigChanged && !valuesMigrated) {
            return;
        }

        // The backup copies the file as it is on disk, before this pass changes it. If the copy
        // fails, nothing is saved.
        File backupFile = createOrReplaceManagedBackup(configFile);
        if (backupFile == null) {
            plugin.getLogger().warning("Config synchronization was skipped because the managed backup could not be created.");
            return;
        }

        // A version change rebuilds the file from the template. Otherwise the in-memory current
        // config, already migrated and stripped, is reused.
        YamlConfiguration synchronizedConfig = versionChanged
                ? mergeCurrentValuesIntoDefaultTemplate(currentConfig, defaultConfig)
                : currentConfig;

        if (!versionChanged) {
            for (String key : missingKeys) {
                // Missing keys are leaf paths, so each one copies a single template value without
                // replacing sibling settings the user already has.
                synchronizedConfig.set(key, defaultConfig.get(key));
            }
        }

        // Runs again because a template-based merge can bring hidden keys back from the bundled
        // file.
        removeHiddenConfigOptions(synchronizedConfig);

        try {
            synchronizedConfig.save(configFile);

            if (versionChanged) {
                plugin.getLogger().info("Synchronized config.yml from version " + currentVersion + " to " + defaultVersion + ".");
            } else {
                plugin.getLogger().info("Synchronized config.yml and added " + missingKeys.size() + " missing setting(s).");
            }

            plugin.getLogger().info("Managed config backup: " + backupFile.getPath());
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save synchronized config.yml: " + exception.getMessage());
        }
    }

    /**
     * Copies each current leaf value whose path also exists in the template. Paths found only in
     * the current file are dropped. For example, a current updates.channel of beta replaces the
     * template's release, while a key the template no longer has disappears.
     */
    private YamlConfiguration mergeCurrentValuesIntoDefaultTemplate(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        // Works on a copy so the loaded template itself is not mutated while values are written
        // in.
        YamlConfiguration mergedConfig = cloneConfiguration(defaultConfig);

        for (String key : defaultConfig.getKeys(true)) {
            // getKeys(true) yields section paths as well as leaves. Copying a section would
            // replace the template's whole subtree, including newly added child keys. The version
            // is skipped so the template's version always wins.
            if (isSection(defaultConfig, key) || VERSION_PATH.equals(key)) {
                continue;
            }

            if (currentConfig.contains(key)) {
                mergedConfig.set(key, currentConfig.get(key));
            }
        }

        // Stamping the template's version means the next start compares equal and takes the
        // missing-keys path instead.
        mergedConfig.set(VERSION_PATH, defaultConfig.get(VERSION_PATH));

        // Fill in settings that the current config leaves unset.
        applySpecialMigrations(currentConfig, mergedConfig);

        return mergedConfig;
    }

    /**
     * Runs on the in-memory current config before the hidden options are removed. That order lets
     * legacy values such as language reach their new paths before their old keys are deleted.
     */
    private void migrateKnownValues(YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        if (currentConfig == null || defaultConfig == null) {
            return;
        }

        String serverName = currentConfig.getString("server-name", "");
        // The check ignores case. The replacement is the template's server-name, or "Minecraft
        // Server" when the template has none.
        if ("DemoRealm".equalsIgnoreCase(serverName)) {
            currentConfig.set("server-name", defaultConfig.getString("server-name", "Minecraft Server"));
        }

        copyIfMissing(currentConfig, "server.name", "server-name");
        copyIfMissing(currentConfig, "discord.direct-messages.enabled", "direct-messages.enabled");
        copyIfMissing(currentConfig, "discord.direct-messages.send-to-online-players-by-default", "direct-messages.send-to-online-players-by-default");
        copyIfMissing(currentConfig, "discord.admin-mass-mail.channel.enabled", "admin-mass-mail-channel.enabled");
        copyIfMissing(currentConfig, "discord.admin-mass-mail.channel.channel-id", "admin-mass-mail-channel.channel-id");
        copyIfMissing(currentConfig, "discord.admin-mass-mail.channel.mention-everyone", "admin-mass-mail-channel.mention-everyone");
        // Both legacy language keys target the same path. The first one present wins, because
        // after it is copied the new path exists and the second call does nothing.
        copyIfMissing(currentConfig, "language", "locale.default-language");
        copyIfMissing(currentConfig, "locale-detection.fallback-language", "locale.default-language");
        copyIfMissing(currentConfig, "locale-detection.use-client-locale", "locale.use-client-locale");
    }

    private void applySpecialMigrations(YamlConfiguration currentConfig, YamlConfiguration mergedConfig) {
        if (currentConfig == null || mergedConfig == null) {
            return;
        }

        // Default to the release channel when no update channel is set.
        String channel = currentConfig.getString("updates.channel", "");
        if (channel == null || channel.isBlank()) {
            mergedConfig.set("updates.channel", "release");
        }
    }

    /**
     * Removes edition-controlled settings from the config file, saving it only if something was removed.
     */
    private void removeHiddenConfigOptions(File configFile) {
        if (configFile == null || !configFile.exists()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        if (!removeHiddenConfigOptions(config)) {
            return;
        }

        try {
            config.save(configFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to hide edition-controlled config options: " + exception.getMessage());
        }
    }

    /**
     * Returns whether any of the three keys existed. Callers use that flag to decide whether a
     * save is needed.
     */
    private boolean removeHiddenConfigOptions(YamlConfiguration config) {
        if (config == null) {
            return false;
        }

        boolean changed = false;

        // Non-short-circuit |= ensures all three removals run even after the first one returns
        // true.
        changed |= removeIfPresent(config, "mode");
        changed |= removeIfPresent(config, "language");
        changed |= removeIfPresent(config, "locale-detection");

        return changed;
    }

    private boolean removeIfPresent(YamlConfiguration config, String path) {
        if (config == null || path == null || !config.contains(path)) {
            return false;
        }

        // Setting a path to null removes it, including an entire section such as locale-detection.
        config.set(path, null);
        return true;
    }

    /**
     * Never overwrites. A value already at newPath is kept, and the old path is left in place for
     * later removal.
     */
    private void copyIfMissing(YamlConfiguration config, String oldPath, String newPath) {
        if (config == null || oldPath == null || newPath == null) {
            return;
        }
        if (config.contains(oldPath) && !config.contains(newPath)) {
            config.set(newPath, config.get(oldPath));
        }
    }

    private YamlConfiguration cloneConfiguration(YamlConfiguration source) {
        YamlConfiguration clone = new YamlConfiguration();
        try {
            // Deep-copies through a YAML text round-trip. If parsing fails, the empty clone is
            // returned and the merge then starts from an empty template.
            clone.loadFromString(source.saveToString());
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to clone bundled config template. Falling back to an empty config.");
        }
        return clone;
    }

    private YamlConfiguration loadDefaultConfig() {
        InputStream inputStream = plugin.getResource("config.yml");
        if (inputStream == null) {
            return null;
        }

        // try-with-resources closes the reader and the jar resource stream. The template is read
        // as UTF-8.
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read bundled default config.yml: " + exception.getMessage());
            return null;
        }
    }

    private Set<String> findMissingValueKeys(FileConfiguration currentConfig, FileConfiguration defaultConfig) {
        // A TreeSet keeps the keys unique and sorted, and the count is reported in the log
        // message.
        Set<String> missingKeys = new TreeSet<>();

        for (String key : defaultConfig.getKeys(true)) {
            if (isSection(defaultConfig, key)) {
                continue;
            }

            if (!currentConfig.contains(key)) {
                missingKeys.add(key);
            }
        }

        return missingKeys;
    }

    private boolean isSection(FileConfiguration config, String key) {
        // True for nested maps, so callers treat a key as a leaf only when it has no subsection.
        return config.getConfigurationSection(key) != null;
    }

    private String getVersionValue(FileConfiguration config) {
        if (config == null) {
            return "";
        }

        Object value = config.get(VERSION_PATH);
        if (value == null) {
            return "";
        }

        // String.valueOf makes numeric and text versions comparable. For example, a YAML number 2
        // becomes "2", and " 2 " trimmed is also "2".
        return String.valueOf(value).trim();
    }

    private File createOrReplaceManagedBackup(File configFile) {
        File backupFolder = getManagedConfigBackupFolder();
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create config backup folder: " + backupFolder.getPath());
            return null;
        }

        File backupFile = new File(backupFolder, MANAGED_BACKUP_FILE_NAME);

        try {
            // REPLACE_EXISTING overwrites the previous backup, so only the state before the most
            // recent sync is kept.
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return backupFile;
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to create managed config backup: " + exception.getMessage());
            return null;
        }
    }

    private void cleanupManagedConfigBackupFolder() {
        File backupFolder = getManagedConfigBackupFolder();
        if (!backupFolder.exists() || !backupFolder.isDirectory()) {
            return;
        }

        // listFiles returns null on an I/O error or when the path is not a directory. In that case
        // the cleanup is skipped.
        File[] files = backupFolder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.getName().equals(MANAGED_BACKUP_FILE_NAME)) {
                continue;
            }

            deleteRecursively(file);
        }
    }

    private File getManagedConfigBackupFolder() {
        return new File(plugin.getDataFolder(), "backups/config");
    }

    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Children are removed first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        // A failed delete is only logged. Cleanup carries on with the remaining files.
        if (!file.delete()) {
            plugin.getLogger().warning("Failed to remove old config backup artifact: " + file.getPath());
        }
    }
}
