/*
 * Keeps the per-language message files in the data folder in step with the copies bundled in the
 * jar. For each code in the fixed list it copies the bundled file when none exists; otherwise it
 * compares the file-version values and the set of leaf keys. A version change rebuilds the file
 * from the bundled template, keeping the server's values except those still equal to a bundled
 * legacy 0.1.0 or 1.1.0 default; with the same version only missing keys are filled in. Every
 * write is preceded by one managed backup per language, and a failed backup cancels the write. The
 * "/mbdiscord language" help line is added separately whenever it is absent.
 */
package com.telvetor.mguidiscbridge.language;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageFileSynchronizer {

    /**
     * Top-level key compared to detect a new bundled version; it is skipped during the value merge
     * and then taken from the default.
     */
    private static final String VERSION_PATH = "file-version";
    private static final String LEGACY_010_RESOURCE_ROOT = "language/legacy/0.1.0/";
    private static final String LEGACY_110_RESOURCE_ROOT = "language/legacy/1.1.0/";
    /**
     * Only these codes are synchronized; the order only sets the order of processing and log
     * lines.
     */
    private static final String[] SUPPORTED_LANGUAGES = {
            "de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv",
            "uk", "zh_cn", "zh_hk", "zh_tw"
    };

    private final MailboxGUIDiscBridgePlugin plugin;

    public LanguageFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void synchronizeAll() {
        for (String languageCode : SUPPORTED_LANGUAGES) {
            synchronize(languageCode);
        }
    }

    private void synchronize(String languageCode) {
        String resourcePath = "language/messages_" + languageCode + ".yml";
        File languageFile = new File(new File(plugin.getDataFolder(), "language"), "messages_" + languageCode + ".yml");
        if (!languageFile.exists()) {
            // saveResource is only called when the jar holds the resource, so a listed code
            // without a bundled file is skipped quietly.
            if (plugin.getClass().getClassLoader().getResource(resourcePath) != null) {
                plugin.saveResource(resourcePath, false);
            }
            return;
        }

        // An unreadable current file loads as an empty config: its version reads as "" and every
        // default key counts as missing, so it is rebuilt from the template when the default has a
        // version.
        YamlConfiguration currentConfig = loadCurrentLanguage(languageFile);
        YamlConfiguration defaultConfig = loadDefaultLanguage(resourcePath);
        // Legacy configs are null when loading fails; isUnchangedLegacyDefault then treats them as
        // matching nothing.
        YamlConfiguration legacy010Config = loadOptionalLanguage(LEGACY_010_RESOURCE_ROOT + "messages_" + languageCode + ".yml");
        YamlConfiguration legacy110Config = loadOptionalLanguage(LEGACY_110_RESOURCE_ROOT + "messages_" + languageCode + ".yml");
        if (defaultConfig == null) {
            plugin.getLogger().warning("Could not synchronize " + resourcePath + " because the bundled default was not found.");
            return;
        }

        String currentVersion = getVersionValue(currentConfig);
        String defaultVersion = getVersionValue(defaultConfig);

        // A blank bundled version never triggers a rebuild. Example: current "3", default "4"
        // gives true; current absent (""), default "4" gives true; default "" gives false whatever
        // the current value.
        boolean versionChanged = !defaultVersion.isBlank() && !Objects.equals(currentVersion, defaultVersion);
        Set<String> missingKeys = findMissingValueKeys(currentConfig, defaultConfig);
        if (!versionChanged && missingKeys.isEmpty()) {
            // With nothing missing and the same version, the file is written only if the help line
            // was actually inserted, so an up-to-date file is neither backed up nor rewritten.
            if (!addLanguageCommandHelpIfMissing(currentConfig, defaultConfig)) {
                return;
            }

            // If the backup fails the in-memory insertion is discarded and the file on disk stays
            // unchanged.
            File backupFile = createOrReplaceManagedBackup(languageFile, languageCode);
            if (backupFile == null) {
                plugin.getLogger().warning("Language synchronization skipped for " + languageFile.getName() + " because backup creation failed.");
                return;
            }

            try {
                currentConfig.save(languageFile);
                plugin.getLogger().info("Synchronized " + languageFile.getName() + " and added the /mbdiscord language help line.");
                plugin.getLogger().info("Managed language backup: " + backupFile.getPath());
            } catch (IOException exception) {
                plugin.getLogger().severe("Failed to save synchronized language file " + languageFile.getName() + ": " + exception.getMessage());
            }
            return;
        }

        // The backup copies the file as it was on disk, including an unparseable one, before
        // anything overwrites it.
        File backupFile = createOrReplaceManagedBackup(languageFile, languageCode);
        if (backupFile == null) {
            plugin.getLogger().warning("Language synchronization skipped for " + languageFile.getName() + " because backup creation failed.");
            return;
        }

        // A version change starts from a copy of the template, which already contains every
        // default key, so missingKeys needs no separate pass; otherwise the current config is
        // edited in place.
        YamlConfiguration synchronizedConfig = versionChanged
                ? mergeCurrentValuesIntoDefaultTemplate(currentConfig, defaultConfig, legacy010Config, legacy110Config)
                : currentConfig;

        if (!versionChanged) {
            // Only absent leaves get the bundled value; existing values are never overwritten in
            // this branch.
            for (String key : missingKeys) {
                synchronizedConfig.set(key, defaultConfig.get(key));
            }
        }

        // Runs after the merge because a customized help list carried over from the current file
        // may still lack the language line.
        boolean addedLanguageHelpLine = addLanguageCommandHelpIfMissing(synchronizedConfig, defaultConfig);

        try {
            synchronizedConfig.save(languageFile);
            if (versionChanged) {
                plugin.getLogger().info("Synchronized " + languageFile.getName() + " from version "
                        + currentVersion + " to " + defaultVersion + ".");
            } else if (addedLanguageHelpLine) {
                plugin.getLogger().info("Synchronized " + languageFile.getName()
                        + " and added " + missingKeys.size() + " missing key(s) plus the /mbdiscord language help line.");
            } else {
                plugin.getLogger().info("Synchronized " + languageFile.getName()
                        + " and added " + missingKeys.size() + " missing key(s).");
            }
            plugin.getLogger().info("Managed language backup: " + backupFile.getPath());
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save synchronized language file " + languageFile.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Returns true only when it changed targetConfig. An empty or absent help list is left alone.
     * The new line goes after the first line mentioning "/mbdiscord online", or at the end if none
     * does: ["a", "/mbdiscord online", "b"] gives index 2, so the result is ["a", "/mbdiscord
     * online", <language line>, "b"].
     */
    private boolean addLanguageCommandHelpIfMissing(YamlConfiguration targetConfig, YamlConfiguration defaultConfig) {
        String helpPath = "commands.help.page-1";
        List<String> currentLines = targetConfig.getStringList(helpPath);
        if (currentLines.isEmpty()) {
            return false;
        }

        for (String line : currentLines) {
            if (line != null && line.contains("/mbdiscord language")) {
                return false;
            }
        }

        // The inserted line is copied verbatim from the bundled file for the same language, so it
        // arrives already translated.
        String defaultLanguageLine = findDefaultLanguageHelpLine(defaultConfig);
        if (defaultLanguageLine.isBlank()) {
            return false;
        }

        List<String> updatedLines = new ArrayList<>(currentLines);
        int insertIndex = updatedLines.size();
        for (int index = 0; index < updatedLines.size(); index++) {
            String line = updatedLines.get(index);
            if (line != null && line.contains("/mbdiscord online")) {
                insertIndex = index + 1;
                break;
            }
        }

        updatedLines.add(insertIndex, defaultLanguageLine);
        targetConfig.set(helpPath, updatedLines);
        return true;
    }

    /**
     * Returns the first bundled help line mentioning "/mbdiscord language", or "" when there is
     * none or no default config.
     */
    private String findDefaultLanguageHelpLine(YamlConfiguration defaultConfig) {
        if (defaultConfig == null) {
            return "";
        }

        for (String line : defaultConfig.getStringList("commands.help.page-1")) {
            if (line != null && line.contains("/mbdiscord language")) {
                return line;
            }
        }
        return "";
    }

    /**
     * The result has the bundled file's key set: keys that exist only in the current file are not
     * copied and so vanish from the rewritten file.
     */
    private YamlConfiguration mergeCurrentValuesIntoDefaultTemplate(YamlConfiguration currentConfig, YamlConfiguration defaultConfig, YamlConfiguration legacy010Config, YamlConfiguration legacy110Config) {
        YamlConfiguration mergedConfig = cloneConfiguration(defaultConfig);

        for (String key : defaultConfig.getKeys(true)) {
            if (isSection(defaultConfig, key)) {
                continue;
            }
            if (VERSION_PATH.equals(key)) {
                continue;
            }
            // A current value is kept only if it differs from both legacy defaults. Example:
            // legacy "&aLinked!" and current "&aLinked!" gives the new bundled text; current
            // "&bLinked" is kept.
            if (currentConfig.contains(key)
                    && !isUnchangedLegacyDefault(currentConfig, legacy010Config, key)
                    && !isUnchangedLegacyDefault(currentConfig, legacy110Config, key)) {
                mergedConfig.set(key, currentConfig.get(key));
            }
        }

        // Writing the bundled version makes the next run see no version change, so the rebuild
        // happens once per new version.
        mergedConfig.set(VERSION_PATH, defaultConfig.get(VERSION_PATH));
        return mergedConfig;
    }

    /**
     * Any null input, blank key or key missing from either config yields false, which means the
     * current value is kept.
     */
    private boolean isUnchangedLegacyDefault(YamlConfiguration currentConfig, YamlConfiguration legacyConfig, String key) {
        if (currentConfig == null || legacyConfig == null || key == null || key.isBlank()) {
            return false;
        }
        if (!currentConfig.contains(key) || !legacyConfig.contains(key)) {
            return false;
        }

        return Objects.equals(currentConfig.get(key), legacyConfig.get(key));
    }

    /**
     * Read and parse failures are logged and turned into null so a missing legacy baseline does
     * not stop synchronization.
     */
    private YamlConfiguration loadOptionalLanguage(String resourcePath) {
        try {
            return YamlConfigurationLoader.loadResource(plugin, resourcePath);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read optional legacy language file " + resourcePath + ": " + exception.getMessage());
            return null;
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to parse optional legacy language file " + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * A null result makes synchronize log a warning and skip this language entirely.
     */
    private YamlConfiguration loadDefaultLanguage(String resourcePath) {
        try {
            return YamlConfigurationLoader.loadResource(plugin, resourcePath);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read bundled language file " + resourcePath + ": " + exception.getMessage());
            return null;
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to parse bundled language file " + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Never returns null; a failed load gives an empty configuration so synchronization can still
     * proceed.
     */
    private YamlConfiguration loadCurrentLanguage(File languageFile) {
        try {
            return YamlConfigurationLoader.loadFile(languageFile);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to load current language file " + languageFile.getName() + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * A deep copy by YAML text round-trip, so setting values on the merge result does not alter
     * defaultConfig, which the merge loop still reads. On failure the copy is empty and the merge
     * result holds only values copied from the current file plus the version.
     */
    private YamlConfiguration cloneConfiguration(YamlConfiguration source) {
        YamlConfiguration clone = new YamlConfiguration();
        try {
            clone.loadFromString(source.saveToString());
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to clone bundled language template. Falling back to an empty file.");
        }
        return clone;
    }

    /**
     * getKeys(true) yields section paths as well as leaves; sections are skipped so only leaf
     * values are compared. The TreeSet gives a sorted, duplicate-free set whose size is logged.
     */
    private Set<String> findMissingValueKeys(FileConfiguration currentConfig, FileConfiguration defaultConfig) {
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
        return config.getConfigurationSection(key) != null;
    }

    /**
     * Non-string values are stringified and trimmed, e.g. number 2 becomes "2"; a null config or
     * missing key gives "".
     */
    private String getVersionValue(FileConfiguration config) {
        if (config == null) {
            return "";
        }
        Object value = config.get(VERSION_PATH);
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * One fixed backup name per language, e.g. backups/language/messages_de-before-sync.yml,
     * replaced on every sync, so only the state before the latest sync survives. Returns null when
     * the folder or the copy cannot be created.
     */
    private File createOrReplaceManagedBackup(File languageFile, String languageCode) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/language");
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create language backup folder: " + backupFolder.getPath());
            return null;
        }

        File backupFile = new File(backupFolder, "messages_" + languageCode + "-before-sync.yml");
        try {
            Files.copy(languageFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return backupFile;
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to create managed language backup for " + languageFile.getName() + ": " + exception.getMessage());
            return null;
        }
    }
}
