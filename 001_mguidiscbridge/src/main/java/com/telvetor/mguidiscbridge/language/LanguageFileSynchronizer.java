/*
 * Keeps each locale file under the data folder's language directory in step with its bundled
 * default. synchronizeAll runs synchronize per code. It writes the bundled default when the file
 * is absent. Otherwise it loads and schema-checks the user's file, merges the user's values into
 * the default template using older bundled releases as references, and reorganizes comments. Only
 * if the result differs does it back up the old file and save atomically. A failure for one code
 * does not stop the rest, but synchronizeAll then throws so callers don't treat the upgrade as
 * complete.
 */
package com.telvetor.mguidiscbridge.language;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.config.AdditiveYamlMigration;
import com.telvetor.mguidiscbridge.config.MessagesFileSynchronizer;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageFileSynchronizer {
    /**
     * Key read for version comparison and passed to both schema checks and, as the only member of
     * its set, to the merge.
     */
    private static final String VERSION_PATH = "file-version";
    private static final String LEGACY_010_RESOURCE_ROOT = "language/legacy/0.1.0/";
    private static final String LEGACY_110_RESOURCE_ROOT = "language/legacy/1.1.0/";
    private static final String LEGACY_3_RESOURCE_ROOT = "language/legacy/3/";
    /**
     * Each code needs a bundled default; without one synchronize returns false and synchronizeAll
     * throws.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv", "uk", "zh_cn", "zh_hk", "zh_tw", "pt_br"};
    private final MailboxGUIDiscBridgePlugin plugin;
    public LanguageFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) { this.plugin = plugin; }
    public void synchronizeAll() {
        boolean complete = true;
        // Non-short-circuit &= keeps synchronizing the remaining codes after a failure.
        for (String languageCode : SUPPORTED_LANGUAGES) complete &= synchronize(languageCode);
        if (!complete) throw new IllegalStateException("Command locale synchronization failed; upgrade must not be marked complete.");
    }
    /**
     * Returns true when the file is created, already matches, or is rewritten; false on any load,
     * schema, backup or save failure, with no write to the language file on any false path before
     * saveAtomic.
     */
    private boolean synchronize(String languageCode) {
        // With the interface default, "language" and "de" give language/messages_de.yml; an
        // edition may resolve another resource.
        String resourcePath = plugin.getEditionFeatures().getLocaleResourcePath("language", languageCode);
        // The on-disk name is fixed per code, whatever resource path the edition picks.
        File languageFile = new File(new File(plugin.getDataFolder(), "language"), "messages_" + languageCode + ".yml");
        if (!languageFile.exists()) {
            YamlConfiguration initial = loadDefaultLanguage(resourcePath);
            if (initial == null) return false;
            // A new file validates the bundled default against an empty current side first, so a
            // schema error is logged and nothing is written.
            try { ReleasedLocaleMigration.validateSchema(new YamlConfiguration(), initial, VERSION_PATH); AdditiveYamlMigration.saveAtomic(initial, languageFile.toPath()); return true; }
            catch (IOException | IllegalArgumentException exception) { plugin.getLogger().warning("Cannot create locale file: " + exception.getMessage()); return false; }
        }
        // loadCurrentLanguage has already logged the cause when it returns null.
        YamlConfiguration currentConfig = loadCurrentLanguage(languageFile);
        if (currentConfig == null) return false;
        YamlConfiguration defaultConfig = loadDefaultLanguage(resourcePath);
        // Optional references may be null; the nulls travel into the merge and comment lists.
        YamlConfiguration legacy010Config = loadOptionalLanguage(LEGACY_010_RESOURCE_ROOT + "messages_" + languageCode + ".yml");
        YamlConfiguration legacy110Config = loadOptionalLanguage(LEGACY_110_RESOURCE_ROOT + "messages_" + languageCode + ".yml");
        YamlConfiguration legacy3Config = loadOptionalLanguage(LEGACY_3_RESOURCE_ROOT + "messages_" + languageCode + ".yml");
        // Unlike the fixed legacy roots, the 2.0.0 reference is resolved through the edition.
        YamlConfiguration released200Config = loadOptionalLanguage(plugin.getEditionFeatures().getLocaleResourcePath("language/legacy/2.0.0", languageCode));
        // The default is required; it is checked only after the optional loads.
        if (defaultConfig == null) { plugin.getLogger().warning("Could not synchronize " + resourcePath + " because the bundled default was not found."); return false; }
        // A schema mismatch skips this file and leaves it unchanged.
        try { ReleasedLocaleMigration.validateSchema(currentConfig, defaultConfig, VERSION_PATH); }
        catch (IllegalArgumentException exception) { plugin.getLogger().warning("Skipped " + languageFile.getName() + ": " + exception.getMessage()); return false; }
        List<YamlConfiguration> releasedReferences = new ArrayList<>();
        for (String path : ReleasedLocaleMigration.referencePaths("language", languageCode)) releasedReferences.add(loadOptionalLanguage(path));
        String currentVersion = getVersionValue(currentConfig);
        String defaultVersion = getVersionValue(defaultConfig);
        // True only when the default declares a non-blank version unlike the current one: current
        // "3", default "4" gives true; a current file with no version gives "" and also true; a
        // blank default version never counts.
        boolean versionChanged = !defaultVersion.isBlank() && !Objects.equals(currentVersion, defaultVersion);
        // Counted before the merge from leaf keys only, and used only in the log message.
        Set<String> missingKeys = findMissingValueKeys(currentConfig, defaultConfig);
        YamlConfiguration synchronizedConfig = mergeCurrentValuesIntoDefaultTemplate(currentConfig, defaultConfig, legacy010Config, legacy110Config, legacy3Config, released200Config, releasedReferences);
        // Same references as the merge, in the same order, but kept separately so English bundles
        // can be added below.
        List<YamlConfiguration> commentReferences = new ArrayList<>(Arrays.asList(legacy010Config, legacy110Config, legacy3Config, released200Config, defaultConfig));
        commentReferences.addAll(releasedReferences);
        // Non-English locales add every English bundle (current, 2.0.0, the three legacy roots and
        // the released paths) to the comment references only, not to the value merge.
        if (!languageCode.equals("en")) {
            for (String folder : List.of("language", "language/legacy/2.0.0")) commentReferences.add(loadOptionalLanguage(plugin.getEditionFeatures().getLocaleResourcePath(folder, "en")));
            for (String root : List.of(LEGACY_010_RESOURCE_ROOT, LEGACY_110_RESOURCE_ROOT, LEGACY_3_RESOURCE_ROOT)) commentReferences.add(loadOptionalLanguage(root + "messages_en.yml"));
            for (String path : ReleasedLocaleMigration.referencePaths("language", "en")) commentReferences.add(loadOptionalLanguage(path));
        }
        synchronizedConfig = MessagesFileSynchronizer.organizeComments(synchronizedConfig, defaultConfig, commentReferences);
        boolean addedLanguageHelpLine = false;
        // Identical serialized YAML means nothing to do: no backup, no write, success.
        if (currentConfig.saveToString().equals(synchronizedConfig.saveToString())) return true;
        // Backup comes first; if it fails the file is left as it was.
        File backupFile = createOrReplaceManagedBackup(languageFile, languageCode);
        if (backupFile == null) { plugin.getLogger().warning("Language synchronization skipped for " + languageFile.getName() + " because backup creation failed."); return false; }
        try {
            AdditiveYamlMigration.saveAtomic(synchronizedConfig, languageFile.toPath());
            // A version change takes precedence in the log; otherwise the missing-key count is
            // reported.
            if (versionChanged) plugin.getLogger().info("Synchronized " + languageFile.getName() + " from version " + currentVersion + " to " + defaultVersion + ".");
            else if (addedLanguageHelpLine) plugin.getLogger().info("Synchronized " + languageFile.getName() + " and added " + missingKeys.size() + " missing key(s) plus the /mbdiscord language help line.");
            else plugin.getLogger().info("Synchronized " + languageFile.getName() + " and added " + missingKeys.size() + " missing key(s).");
            // Each rewrite gets a uniquely named backup, so earlier backups remain.
            plugin.getLogger().info("Managed language backup: " + backupFile.getPath());
            return true;
        } catch (IOException exception) { plugin.getLogger().severe("Failed to save synchronized language file " + languageFile.getName() + ": " + exception.getMessage()); return false; }
    }

    private boolean addLanguageCommandHelpIfMissing(
            YamlConfiguration targetConfig,
            YamlConfiguration defaultConfig
    ) {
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

    private YamlConfiguration mergeCurrentValuesIntoDefaultTemplate(
            YamlConfiguration currentConfig,
            YamlConfiguration defaultConfig,
            YamlConfiguration legacy010Config,
            YamlConfiguration legacy110Config,
            YamlConfiguration legacy3Config
    ) {
        return mergeCurrentValuesIntoDefaultTemplate(
                currentConfig,
                defaultConfig,
                legacy010Config,
                legacy110Config,
                legacy3Config,
                null
        );
    }

    private YamlConfiguration mergeCurrentValuesIntoDefaultTemplate(
            YamlConfiguration currentConfig,
            YamlConfiguration defaultConfig,
            YamlConfiguration legacy010Config,
            YamlConfiguration legacy110Config,
            YamlConfiguration legacy3Config,
            YamlConfiguration released200Config
    ) {
        return mergeCurrentValuesIntoDefaultTemplate(currentConfig, defaultConfig, legacy010Config, legacy110Config, legacy3Config, released200Config, List.of());
    }

    private YamlConfiguration mergeCurrentValuesIntoDefaultTemplate(
            YamlConfiguration currentConfig,
            YamlConfiguration defaultConfig,
            YamlConfiguration legacy010Config,
            YamlConfiguration legacy110Config,
            YamlConfiguration legacy3Config,
            YamlConfiguration released200Config,
            List<YamlConfiguration> releasedReferences
    ) {
        List<YamlConfiguration> references = new ArrayList<>(Arrays.asList(legacy010Config, legacy110Config, legacy3Config, released200Config, defaultConfig));
        references.addAll(releasedReferences);
        return ReleasedLocaleMigration.merge(currentConfig, defaultConfig, references, Set.of(VERSION_PATH));
    }

    private boolean isUnchangedLegacyDefault(YamlConfiguration currentConfig,
                                             YamlConfiguration legacyConfig,
                                             String path) {
        if (currentConfig == null || legacyConfig == null || path == null || path.isBlank()) {
            return false;
        }

        if (!currentConfig.contains(path) || !legacyConfig.contains(path)) {
            return false;
        }

        Object currentValue = currentConfig.get(path);
        Object legacyValue = legacyConfig.get(path);
        return Objects.equals(currentValue, legacyValue);
    }
    /**
     * Read or parse failures are logged and yield null, which callers treat as an absent
     * reference.
     */
    private YamlConfiguration loadOptionalLanguage(String resourcePath) {
        try { return YamlConfigurationLoader.loadResource(plugin, resourcePath); }
        catch (IOException exception) { plugin.getLogger().warning("Failed to read optional legacy language file " + resourcePath + ": " + exception.getMessage()); return null; }
        catch (InvalidConfigurationException exception) { plugin.getLogger().warning("Failed to parse optional legacy language file " + resourcePath + ": " + exception.getMessage()); return null; }
    }
    /**
     * Same handling as optional files, but callers treat null as a failure for that locale.
     */
    private YamlConfiguration loadDefaultLanguage(String resourcePath) {
        try { return YamlConfigurationLoader.loadResource(plugin, resourcePath); }
        catch (IOException exception) { plugin.getLogger().warning("Failed to read bundled language file " + resourcePath + ": " + exception.getMessage()); return null; }
        catch (InvalidConfigurationException exception) { plugin.getLogger().warning("Failed to parse bundled language file " + resourcePath + ": " + exception.getMessage()); return null; }
    }
    /**
     * The declared schema is checked on the raw text before parsing; RuntimeException is caught
     * too, so validator errors also become null.
     */
    private YamlConfiguration loadCurrentLanguage(File languageFile) {
        try { ReleasedLocaleMigration.validateDeclaredSchema(Files.readString(languageFile.toPath()), VERSION_PATH); return AdditiveYamlMigration.load(languageFile); }
        catch (IOException | InvalidConfigurationException | RuntimeException exception) { plugin.getLogger().warning("Failed to load current language file " + languageFile.getName() + ": " + exception.getMessage()); return null; }
    }
    private YamlConfiguration cloneConfiguration(YamlConfiguration source) {
        YamlConfiguration clone = new YamlConfiguration();
        clone.options().parseComments(true);
        try { clone.loadFromString(source.saveToString()); }
        catch (Exception exception) { plugin.getLogger().warning("Failed to clone bundled language template. Falling back to an empty file."); }
        return clone;
    }
    /**
     * getKeys(true) walks nested paths; sections are skipped so only missing leaf values count. If
     * current lacks all of commands, only commands.help.page-1 and other leaves are listed, sorted
     * and without duplicates by TreeSet.
     */
    private Set<String> findMissingValueKeys(FileConfiguration currentConfig, FileConfiguration defaultConfig) {
        Set<String> missingKeys = new TreeSet<>();
        for (String key : defaultConfig.getKeys(true)) {
            if (isSection(defaultConfig, key) || currentConfig.contains(key)) continue;
            missingKeys.add(key);
        }
        return missingKeys;
    }
    private boolean isSection(FileConfiguration config, String path) {
        return config.getConfigurationSection(path) != null;
    }
    /**
     * A null config or absent key gives ""; other values are stringified and trimmed, e.g. 3
     * becomes "3".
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
    private File createOrReplaceManagedBackup(File languageFile, String languageCode) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/language");
        // The backup folder is created on demand; if that fails, null aborts synchronization.
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create language backup folder: " + backupFolder.getPath());
            return null;
        }

        try {
            // createTempFile makes a new empty file named like
            // messages_de-before-sync-<random>.yml, so the copy needs REPLACE_EXISTING to
            // overwrite it.
            File backupFile = Files.createTempFile(
                    backupFolder.toPath(),
                    "messages_" + languageCode + "-before-sync-",
                    ".yml"
            ).toFile();
            Files.copy(languageFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return backupFile;
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to create managed language backup for " + languageFile.getName() + ": " + exception.getMessage());
            return null;
        }
    }

}
