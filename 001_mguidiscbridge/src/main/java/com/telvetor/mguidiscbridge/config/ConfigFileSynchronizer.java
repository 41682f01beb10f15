/*
 * Brings config.yml up to the bundled template in one pass. It loads both files and moves known
 * legacy values. It then either rebuilds the file on the template when config-version differs, or
 * only adds missing keys. Finally it removes obsolete keys. The result is written only when its
 * text differs from what was loaded, after the on-disk file is backed up. Read, backup and save
 * failures throw IllegalStateException.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings config.yml to the bundled template: a different config-version rebuilds the file from the template with the
 * user's values, otherwise only missing settings are added. A file that cannot be read or saved is left unchanged.
 */
public final class ConfigFileSynchronizer {
    private static final String VERSION_PATH = "config-version";
    // Read by MessagesFileSynchronizer (migration into disclanguage/messages_en.yml), so it survives a template rebuild.
    private static final String LEGACY_MESSAGES_PATH = "messages";
    // Edition and MailboxGUI now decide these; dropped unless the bundled template still has them.
    private static final List<String> OBSOLETE_PATHS = List.of("mode", "language", "locale-detection", "locale");
    /**
     * Old path to new path; a value is copied only to an empty, addable new path, so a user's
     * new-style setting wins.
     */
    private static final String[][] MOVED_PATHS = {
            {"server.name", "server-name"},
            {"discord.direct-messages.enabled", "direct-messages.enabled"},
            {"discord.direct-messages.send-to-online-players-by-default", "direct-messages.send-to-online-players-by-default"},
            {"discord.admin-mass-mail.channel.enabled", "admin-mass-mail-channel.enabled"},
            {"discord.admin-mass-mail.channel.channel-id", "admin-mass-mail-channel.channel-id"},
            {"discord.admin-mass-mail.channel.mention-everyone", "admin-mass-mail-channel.mention-everyone"}};
    private final MailboxGUIDiscBridgePlugin plugin;

    public ConfigFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) { this.plugin = plugin; }

    public void synchronizeConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // On a first start the bundled file is written and then goes through the same load and
        // comparison.
        if (!configFile.exists()) plugin.saveDefaultConfig();
        YamlConfiguration defaults;
        try { defaults = YamlConfigurationLoader.loadResource(plugin, "config.yml"); }
        catch (IOException | InvalidConfigurationException exception) { throw new IllegalStateException("Cannot read the bundled config.yml: " + exception.getMessage(), exception); }
        if (defaults == null) throw new IllegalStateException("The bundled config.yml is missing; config.yml was not synchronized.");
        YamlConfiguration current;
        try { current = AdditiveYamlMigration.load(configFile); }
        catch (IOException | InvalidConfigurationException exception) { throw new IllegalStateException("Cannot read config.yml (" + exception.getMessage() + "); the file was left unchanged, fix it and restart.", exception); }
        // Serialized before any change; equal text at the end means nothing to write, so there is
        // no backup and no log line.
        String before = current.saveToString();
        migrateKnownValues(current, defaults);
        String currentVersion = version(current), defaultVersion = version(defaults);
        // A blank template version turns rebuilds off. E.g. file "3" against template "4"
        // rebuilds, and a file without config-version also rebuilds and logs "from none".
        boolean versionChanged = !defaultVersion.isBlank() && !currentVersion.equals(defaultVersion);
        YamlConfiguration synchronizedConfig = versionChanged ? mergeIntoTemplate(current, defaults) : current;
        if (!versionChanged) AdditiveYamlMigration.addMissing(synchronizedConfig, defaults);
        // Runs after either path, since addMissing never removes and the rebuild only copies
        // template keys; contains(path, true) ignores the template's own defaults.
        for (String path : OBSOLETE_PATHS) if (!defaults.contains(path, true)) synchronizedConfig.set(path, null);
        if (before.equals(synchronizedConfig.saveToString())) return;
        Path backup = plugin.getDataFolder().toPath().resolve("backups/config/config-before-sync.yml");
        // The backup is the file as it is on disk, not the sanitized or migrated copy, and each
        // sync overwrites it.
        try { Files.createDirectories(backup.getParent()); Files.copy(configFile.toPath(), backup, StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException exception) { throw new IllegalStateException("Cannot back up config.yml before synchronizing it; the file was left unchanged: " + exception.getMessage(), exception); }
        try { AdditiveYamlMigration.saveAtomic(synchronizedConfig, configFile.toPath()); }
        catch (IOException exception) { throw new IllegalStateException("Cannot save the synchronized config.yml; the file was left unchanged: " + exception.getMessage(), exception); }
        plugin.getLogger().info(versionChanged ? "Synchronized config.yml from version " + (currentVersion.isBlank() ? "none" : currentVersion) + " to " + defaultVersion + "."
                : "Synchronized config.yml with the bundled settings.");
        plugin.getLogger().info("Managed config backup: " + backup);
    }

    /**
     * Starts from a reparsed copy of the template, so its key order and comments survive; user
     * values are laid over it key by key.
     */
    private YamlConfiguration mergeIntoTemplate(YamlConfiguration current, YamlConfiguration defaults) {
        YamlConfiguration merged = new YamlConfiguration(); merged.options().parseComments(true);
        try { merged.loadFromString(defaults.saveToString()); }
        catch (InvalidConfigurationException exception) { throw new IllegalStateException("Cannot copy the bundled config.yml", exception); }
        for (String key : defaults.getKeys(true)) {
            Object value = current.get(key, null);
            // Skipped: the version (the template's value marks the file as upgraded), template
            // sections, keys the user lacks (the template value stays) and keys the user turned
            // into a section. Keys found only in the user's file are not copied.
            if (VERSION_PATH.equals(key) || defaults.isConfigurationSection(key) || value == null || value instanceof ConfigurationSection) continue;
            merged.set(key, value);
            // A user's inline comment wins; otherwise the template's inline comment stays.
            if (!current.getInlineComments(key).isEmpty()) merged.setInlineComments(key, current.getInlineComments(key));
        }
        // The legacy messages section is kept only when the template no longer defines it. A null
        // first comment line, which Bukkit writes as an empty line, separates it from the setting
        // before it.
        if (current.get(LEGACY_MESSAGES_PATH, null) instanceof ConfigurationSection messages && !defaults.contains(LEGACY_MESSAGES_PATH, true)) {
            List<String> comments = new ArrayList<>(current.getComments(LEGACY_MESSAGES_PATH)); if (comments.isEmpty() || comments.get(0) != null) comments.add(0, null);
            merged.set(LEGACY_MESSAGES_PATH, messages); merged.setComments(LEGACY_MESSAGES_PATH, comments);
        }
        return merged;
    }

    private void migrateKnownValues(YamlConfiguration config, YamlConfiguration defaults) {
        for (String[] moved : MOVED_PATHS) {
            // Only scalars move. The old key stays in the file, and a template rebuild drops it
            // when the template lacks it.
            Object value = config.get(moved[0], null);
            if (value != null && !(value instanceof ConfigurationSection) && config.get(moved[1], null) == null && AdditiveYamlMigration.canAdd(config, moved[1])) config.set(moved[1], value);
        }
        // Placeholder name shipped by early releases.
        if ("DemoRealm".equalsIgnoreCase(config.getString("server-name", "").trim())) config.set("server-name", defaults.getString("server-name", "Minecraft Server"));
        // A blank channel string becomes "release"; a missing value is left to addMissing, and a
        // non-string value is left untouched.
        if (config.get("updates.channel", null) instanceof String channel && channel.isBlank()) config.set("updates.channel", "release");
    }

    private String version(YamlConfiguration config) {
        Object value = config.get(VERSION_PATH, null);
        // Trimmed text of any scalar, e.g. integer 4 gives "4"; an absent key gives an empty
        // string.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
