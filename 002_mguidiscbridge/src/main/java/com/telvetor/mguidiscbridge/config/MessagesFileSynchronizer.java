/*
 * Brings the per-language message files in the data folder's disclanguage directory in line with
 * the copies bundled in the plugin jar. synchronizeMessages creates the directory, reads an old
 * root messages.yml if one exists and runs synchronizeLanguageFile for each of fifteen codes. Only
 * after that does it back up and delete the root file, so the English pass can still copy from it.
 * A missing target file is written from the bundled copy. An existing file is either topped up
 * with missing keys or, when the bundled messages-version differs, rebuilt from the bundled
 * template with the user's edited values carried over and a backup taken first. For English only,
 * values under messages in the plugin config and in the root file are copied in.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MessagesFileSynchronizer {
    private static final String DISC_LANGUAGE_FOLDER_NAME = "disclanguage";
    private static final String LEGACY_ROOT_MESSAGES_FILE_NAME = "messages.yml";
    private static final String VERSION_PATH = "messages-version";
    private static final String MESSAGES_ROOT = "messages";
    /**
     * Bundled copies of older default texts; during a version merge, a current value equal to the
     * copy here counts as an untouched default.
     */
    private static final String LEGACY_110_RESOURCE_ROOT = "disclanguage/legacy/1.1.0/";

    /**
     * Each code here gets a file synchronized; the template manager loads only the codes in its
     * own list, and the two lists hold the same codes.
     */
    private static final List<String> SUPPORTED_LANGUAGES = List.of(
            "en",
            "de",
            "es",
            "fr",
            "it",
            "ja",
            "ko",
            "nl",
            "pl",
            "ru",
            "sv",
            "uk",
            "zh_cn",
            "zh_hk",
            "zh_tw"
    );

    private final MailboxGUIDiscBridgePlugin plugin;

    public MessagesFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * If the directory can neither be found nor created, the method stops before reading or
     * deleting anything.
     */
    public void synchronizeMessages() {
        File discLanguageFolder = new File(plugin.getDataFolder(), DISC_LANGUAGE_FOLDER_NAME);

        if (!discLanguageFolder.exists() && !discLanguageFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create disclanguage folder.");
            return;
        }

        // Loaded once and handed to every language pass, though only the English pass uses it.
        File legacyRootMessagesFile = new File(plugin.getDataFolder(), LEGACY_ROOT_MESSAGES_FILE_NAME);
        YamlConfiguration legacyRootMessages = legacyRootMessagesFile.exists()
                ? YamlConfiguration.loadConfiguration(legacyRootMessagesFile)
                : null;

        for (String languageCode : SUPPORTED_LANGUAGES) {
            synchronizeLanguageFile(languageCode, legacyRootMessages);
        }

        // Deletion runs after all passes so the English pass could read the file first, and it
        // proceeds even when the backup step only logged a failure.
        if (legacyRootMessagesFile.exists()) {
            backupLegacyRootMessagesFile(legacyRootMessagesFile);

            if (!legacyRootMessagesFile.delete()) {
                plugin.getLogger().warning("Could not remove old root messages.yml after migration. It is no longer used.");
            }
        }
    }

    /**
     * Without a bundled copy the user file is left alone. Without a target file one is created;
     * otherwise keys and version are compared with the bundled copy.
     */
    private void synchronizeLanguageFile(String languageCode, YamlConfiguration legacyRootMessages) {
        YamlConfiguration bundledMessages = loadBundledMessages(languageCode);

        if (bundledMessages == null) {
            plugin.getLogger().warning("Bundled " + DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml was not found.");
            return;
        }

        // This resource is optional. When it is null, no current value counts as an old default,
        // so every existing value survives a version merge.
        YamlConfiguration legacy110Messages = loadOptionalBundledMessages(
                LEGACY_110_RESOURCE_ROOT + "messages_" + languageCode + ".yml"
        );

        File targetFile = new File(
                plugin.getDataFolder(),
                DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml"
        );

        // A new English file starts from the bundled copy with old config and root values laid on
        // top, so earlier custom texts carry over.
        if (!targetFile.exists()) {
            YamlConfiguration newMessages = cloneConfiguration(bundledMessages);

            if (languageCode.equals("en")) {
                migrateLegacyConfigMessages(plugin.getConfig(), newMessages);
                migrateLegacyRootMessages(legacyRootMessages, newMessages);
            }

            saveMessages(targetFile, newMessages);
            plugin.getLogger().info("Created " + DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml.");
            return;
        }

        YamlConfiguration currentMessages = YamlConfiguration.loadConfiguration(targetFile);

        // Migration runs before missing keys are computed, so keys filled from the old sources
        // count as present.
        if (languageCode.equals("en")) {
            migrateLegacyConfigMessages(plugin.getConfig(), currentMessages);
            migrateLegacyRootMessages(legacyRootMessages, currentMessages);
        }

        Set<String> missingKeys = findMissingValueKeys(currentMessages, bundledMessages);
        String currentVersion = getVersionValue(currentMessages);
        String bundledVersion = getVersionValue(bundledMessages);
        // A blank bundled version never triggers a merge, but any other mismatch does. Current ""
        // against bundled "4" is a change; "4" against "4" is not.
        boolean versionChanged = !bundledVersion.isBlank() && !currentVersion.equals(bundledVersion);

        // English is saved even when nothing is missing so that migrated values reach disk; other
        // languages are not rewritten.
        if (missingKeys.isEmpty() && !versionChanged) {
            if (languageCode.equals("en")) {
                saveMessages(targetFile, currentMessages);
            }

            return;
        }

        // The backup holds the file as it was on disk, since the English migration so far exists
        // only in memory.
        backupLanguageFile(targetFile, languageCode);

        // A version change replaces the whole structure with the bundled one; otherwise only
        // absent leaf keys are added, and existing values and extra keys stay.
        if (versionChanged) {
            currentMessages = mergeCurrentValuesIntoBundledTemplate(currentMessages, bundledMessages, legacy110Messages);
        } else {
            for (String key : missingKeys) {
                currentMessages.set(key, bundledMessages.get(key));
            }
        }

        saveMessages(targetFile, currentMessages);
        plugin.getLogger().info("Synchronized " + DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml.");
    }

    /**
     * The result starts as a clone of the bundled file, so keys that exist only in the user file
     * are dropped and new keys get bundled text. Each bundled leaf except the version keeps the
     * user's value unless that value equals the legacy default. With legacy "Hi" and bundled
     * "Hello", a user value "Hi" becomes "Hello" while "Hey" stays "Hey". The version is set last
     * so the next run sees no change.
     */
    private YamlConfiguration mergeCurrentValuesIntoBundledTemplate(YamlConfiguration currentMessages,
                                                                    YamlConfiguration bundledMessages,
                                                                    YamlConfiguration legacyMessages) {
        YamlConfiguration merged = cloneConfiguration(bundledMessages);

        for (String key : bundledMessages.getKeys(true)) {
            if (isSection(bundledMessages, key)) {
                continue;
            }

            if (VERSION_PATH.equals(key)) {
                continue;
            }

            if (currentMessages.contains(key)) {
                if (isUnchangedLegacyDefault(currentMessages, legacyMessages, key)) {
                    continue;
                }

                merged.set(key, currentMessages.get(key));
            }
        }

        merged.set(VERSION_PATH, bundledMessages.get(VERSION_PATH));
        return merged;
    }

    /**
     * True only when the key exists in both and the values are equal under Objects.equals, which
     * compares lists element by element; any null argument or blank key gives false.
     */
    private boolean isUnchangedLegacyDefault(YamlConfiguration currentMessages,
                                             YamlConfiguration legacyMessages,
                                             String key) {
        if (currentMessages == null || legacyMessages == null || key == null || key.isBlank()) {
            return false;
        }

        if (!currentMessages.contains(key) || !legacyMessages.contains(key)) {
            return false;
        }

        return Objects.equals(currentMessages.get(key), legacyMessages.get(key));
    }

    /**
     * Copies leaf by leaf under messages into the same path of the target, overwriting existing
     * values and keeping target keys the source lacks. getKeys(true) returns paths relative to the
     * section, hence the prefix: "mail.new" becomes messages.mail.new.
     */
    private void migrateLegacyConfigMessages(FileConfiguration legacyConfig, YamlConfiguration targetMessages) {
        if (legacyConfig == null || targetMessages == null) {
            return;
        }

        ConfigurationSection legacyMessagesSection = legacyConfig.getConfigurationSection(MESSAGES_ROOT);

        if (legacyMessagesSection == null) {
            return;
        }

        for (String key : legacyMessagesSection.getKeys(true)) {
            String sourcePath = MESSAGES_ROOT + "." + key;

            if (isSection(legacyConfig, sourcePath)) {
                continue;
            }

            targetMessages.set(sourcePath, legacyConfig.get(sourcePath));
        }
    }

    /**
     * Performs the same copy as the config migration but from the old root file; it runs second,
     * so the root file's value wins on a shared key.
     */
    private void migrateLegacyRootMessages(FileConfiguration legacyRootMessages, YamlConfiguration targetMessages) {
        if (legacyRootMessages == null || targetMessages == null) {
            return;
        }

        ConfigurationSection legacyMessagesSection = legacyRootMessages.getConfigurationSection(MESSAGES_ROOT);

        if (legacyMessagesSection == null) {
            return;
        }

        for (String key : legacyMessagesSection.getKeys(true)) {
            String sourcePath = MESSAGES_ROOT + "." + key;

            if (isSection(legacyRootMessages, sourcePath)) {
                continue;
            }

            targetMessages.set(sourcePath, legacyRootMessages.get(sourcePath));
        }
    }

    /**
     * Reads the jar resource as UTF-8, and try-with-resources closes the stream. A missing
     * resource or a read error gives null, which makes the caller skip this language.
     */
    private YamlConfiguration loadBundledMessages(String languageCode) {
        String resourcePath = DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml";

        InputStream inputStream = plugin.getResource(resourcePath);

        if (inputStream == null) {
            return null;
        }

        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read bundled " + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Reads the same way as loadBundledMessages for any path, but a missing resource is expected
     * and returns null without a warning.
     */
    private YamlConfiguration loadOptionalBundledMessages(String resourcePath) {
        InputStream inputStream = plugin.getResource(resourcePath);

        if (inputStream == null) {
            return null;
        }

        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read optional legacy Discord language file "
                    + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Collects leaf paths that the bundled file has and the user file lacks. The TreeSet keeps
     * them sorted, so they are added in alphabetical order, and an absent messages-version appears
     * here too.
     */
    private Set<String> findMissingValueKeys(FileConfiguration currentMessages, FileConfiguration bundledMessages) {
        Set<String> missingKeys = new TreeSet<>();

        for (String key : bundledMessages.getKeys(true)) {
            if (isSection(bundledMessages, key)) {
                continue;
            }

            if (currentMessages.contains(key)) {
                continue;
            }

            missingKeys.add(key);
        }

        return missingKeys;
    }

    /**
     * Separates sections, which getKeys(true) also reports, from leaf values, and treats a null
     * config as having no sections.
     */
    private boolean isSection(FileConfiguration config, String key) {
        return config != null && config.getConfigurationSection(key) != null;
    }

    /**
     * Versions compare as trimmed text, so 4 and "4" both give "4", and a missing value gives "".
     */
    private String getVersionValue(FileConfiguration config) {
        return config != null && config.get(VERSION_PATH) != null
                ? String.valueOf(config.get(VERSION_PATH)).trim()
                : "";
    }

    /**
     * Serializing and reparsing yields an independent copy, so edits to the result leave the
     * bundled configuration untouched. A failure is logged rather than thrown, and the clone is
     * returned anyway.
     */
    private YamlConfiguration cloneConfiguration(YamlConfiguration source) {
        YamlConfiguration clone = new YamlConfiguration();

        try {
            clone.loadFromString(source.saveToString());
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to clone bundled Discord language template.");
        }

        return clone;
    }

    /**
     * Write errors are logged, not thrown, so the caller carries on to its next step, including
     * its log line.
     */
    private void saveMessages(File targetFile, YamlConfiguration messages) {
        try {
            messages.save(targetFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save " + targetFile.getPath() + ": " + exception.getMessage());
        }
    }

    /**
     * Writes backups/disclanguage/messages_<code>-before-sync.yml, replacing any earlier backup of
     * the same language; a failure is logged and synchronization continues.
     */
    private void backupLanguageFile(File sourceFile, String languageCode) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/" + DISC_LANGUAGE_FOLDER_NAME);

        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create " + DISC_LANGUAGE_FOLDER_NAME + " backup folder.");
            return;
        }

        File backupFile = new File(backupFolder, "messages_" + languageCode + "-before-sync.yml");

        try {
            Files.copy(
                    sourceFile.toPath(),
                    backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up " + sourceFile.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Writes backups/disclanguage/messages-before-disclanguage.yml, replacing any earlier copy.
     */
    private void backupLegacyRootMessagesFile(File legacyRootMessagesFile) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/" + DISC_LANGUAGE_FOLDER_NAME);

        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create " + DISC_LANGUAGE_FOLDER_NAME + " backup folder.");
            return;
        }

        File backupFile = new File(backupFolder, "messages-before-disclanguage.yml");

        try {
            Files.copy(
                    legacyRootMessagesFile.toPath(),
                    backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up old root " + LEGACY_ROOT_MESSAGES_FILE_NAME
                    + ": " + exception.getMessage());
        }
    }
}
