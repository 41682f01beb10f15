/*
 * Moves and updates the per-language message files kept under the plugin's disclanguage data
 * folder. synchronizeMessages first checks and backs up a legacy root messages.yml, then runs
 * synchronizeLanguageFile once per supported language. That method either builds a missing file
 * from the bundled template, with legacy values folded in for English only, or merges the user's
 * existing file onto the template, backing it up before any rewrite. Comments are rebuilt by
 * organizeComments, which replaces lines found in known templates and keeps other lines. Each
 * failure ends in an IllegalStateException so the caller does not treat the upgrade as finished.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;
import com.telvetor.mguidiscbridge.language.ReleasedLocaleMigration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds no state besides the plugin; every template, reference and merge result lives only for one
 * synchronizeMessages call.
 */
public final class MessagesFileSynchronizer {

    private static final String DISC_LANGUAGE_FOLDER_NAME = "disclanguage";
    private static final String LEGACY_ROOT_MESSAGES_FILE_NAME = "messages.yml";
    private static final String VERSION_PATH = "messages-version";
    private static final String MESSAGES_ROOT = "messages";
    private static final String LEGACY_110_RESOURCE_ROOT = "disclanguage/legacy/1.1.0/";
    private static final String LEGACY_3_RESOURCE_ROOT = "disclanguage/legacy/3/";
    private static final String LEGACY_4_RESOURCE_ROOT = "disclanguage/legacy/4/";
    private static final String PROFILE_PATH = "template-profile";

    /**
     * Each code maps to disclanguage/messages_<code>.yml in the data folder; only "en" receives
     * values from the plugin config and the legacy root file.
     */
    private static final List<String> SUPPORTED_LANGUAGES = List.of(
            "en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv", "uk",
            "zh_cn", "zh_hk", "zh_tw", "pt_br"
    );

    private final MailboxGUIDiscBridgePlugin plugin;

    public MessagesFileSynchronizer(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: the legacy file is validated before it is backed up, every language is
     * written after the backup, and the legacy file is removed only after all languages succeed.
     */
    public void synchronizeMessages() {
        File discLanguageFolder = new File(plugin.getDataFolder(), DISC_LANGUAGE_FOLDER_NAME);
        // The exists() check comes first so an existing folder is accepted without mkdirs, which
        // returns false when it creates nothing.
        if (!discLanguageFolder.exists() && !discLanguageFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create disclanguage folder.");
            throw new IllegalStateException("Could not create disclanguage folder; upgrade incomplete.");
        }

        File legacyRootMessagesFile = new File(plugin.getDataFolder(), LEGACY_ROOT_MESSAGES_FILE_NAME);
        // loadCurrentMessagesFile returns null for any read, parse or schema failure, so a null
        // here means either no file or an unusable one; the next check tells them apart.
        YamlConfiguration legacyRootMessages = legacyRootMessagesFile.exists()
                ? loadCurrentMessagesFile(legacyRootMessagesFile)
                : null;
        if (legacyRootMessagesFile.exists() && legacyRootMessages == null) {
            throw new IllegalStateException("Cannot load legacy messages.yml; upgrade incomplete.");
        }
        // The legacy file is checked against the English template because its values are only
        // migrated into messages_en.yml.
        if (legacyRootMessages != null) {
            YamlConfiguration defaults = loadBundledMessages("en");
            if (defaults == null || !canSynchronize(
                    legacyRootMessages,
                    defaults,
                    legacyRootMessagesFile
            )) {
                throw new IllegalStateException("Unsupported legacy messages.yml schema; upgrade incomplete.");
            }
        }
        // The backup is taken before any language file is written, so the legacy content survives
        // the delete at the end.
        if (legacyRootMessagesFile.exists() && !backupLegacyRootMessagesFile(legacyRootMessagesFile)) {
            throw new IllegalStateException("Cannot back up legacy messages.yml; upgrade incomplete.");
        }

        boolean allLanguagesSaved = true;
        for (String languageCode : SUPPORTED_LANGUAGES) {
            // The non-short-circuit &= runs every language even after a failure; if "de" fails,
            // "es" through "pt_br" are still processed and the flag stays false.
            allLanguagesSaved &= synchronizeLanguageFile(languageCode, legacyRootMessages);
        }
        if (!allLanguagesSaved) {
            throw new IllegalStateException(
                    "Discord locale synchronization failed; upgrade must not be marked complete."
            );
        }

        // If the file still exists here, legacyRootMessages is non-null, because an unreadable
        // file has already caused a throw. A retained file is read again on later runs, but once
        // messages_en.yml exists its values only fill keys that are absent there.
        if (legacyRootMessagesFile.exists() && hasUnknownRootFields(legacyRootMessages)) {
            plugin.getLogger().warning(
                    "Retained legacy messages.yml because it contains fields outside the recognized messages schema."
            );
        } else if (legacyRootMessagesFile.exists() && !legacyRootMessagesFile.delete()) {
            throw new IllegalStateException("Could not remove migrated root messages.yml; upgrade incomplete.");
        }
    }

    /**
     * Returns true when the file was created, found unchanged, or rewritten; returns false on a
     * missing or invalid template, an unusable current file, a failed backup or a failed save.
     * Missing files and existing files take separate paths.
     */
    private boolean synchronizeLanguageFile(String languageCode, YamlConfiguration legacyRootMessages) {
        YamlConfiguration bundledMessages = loadBundledMessages(languageCode);
        if (bundledMessages == null) {
            plugin.getLogger().warning("Bundled disclanguage/messages_" + languageCode + ".yml was not found.");
            return false;
        }
        // Passing an empty configuration as the current side validates the bundled template on its
        // own; the File is used only for the name in the warning.
        if (!canSynchronize(
                new YamlConfiguration(),
                bundledMessages,
                new File("disclanguage/messages_" + languageCode + ".yml")
        )) {
            return false;
        }

        // These optional references are null when loading fails; merge and organizeComments
        // receive them as they are, and organizeComments skips null entries.
        YamlConfiguration legacy110Messages = loadOptionalBundledMessages(
                LEGACY_110_RESOURCE_ROOT + "messages_" + languageCode + ".yml"
        );
        YamlConfiguration legacy3Messages = loadOptionalBundledMessages(
                LEGACY_3_RESOURCE_ROOT + "messages_" + languageCode + ".yml"
        );
        YamlConfiguration legacy4Messages = loadOptionalBundledMessages(
                LEGACY_4_RESOURCE_ROOT + "messages_" + languageCode + ".yml"
        );
        YamlConfiguration released200Messages = loadOptionalBundledMessages(
                plugin.getEditionFeatures().getLocaleResourcePath(
                        "disclanguage/legacy/2.0.0",
                        languageCode
                )
        );
        YamlConfiguration previousPublicAccessMessages = loadOptionalBundledMessages(
                plugin.getEditionFeatures().getLocaleResourcePath(
                        "disclanguage/legacy/public-access",
                        languageCode
                )
        );
        List<YamlConfiguration> editionReferences = new ArrayList<>();
        // Entries from referencePaths are added as loaded, even when null, while the extra edition
        // references below are added only when they load.
        for (String path : ReleasedLocaleMigration.referencePaths(DISC_LANGUAGE_FOLDER_NAME, languageCode)) {
            editionReferences.add(loadOptionalBundledMessages(path));
        }
        for (String path : plugin.getEditionFeatures()
                .getAdditionalDiscordTemplateReferences(languageCode)) {
            YamlConfiguration reference = loadOptionalBundledMessages(path);
            if (reference != null) {
                editionReferences.add(reference);
            }
        }
        // Every comment line in these templates counts as stock: a matching line in the user's
        // file is dropped in favour of the bundled template's comments.
        List<YamlConfiguration> commentReferences = new ArrayList<>(Arrays.asList(
                legacy110Messages,
                legacy3Messages,
                legacy4Messages,
                released200Messages,
                previousPublicAccessMessages,
                bundledMessages
        ));
        commentReferences.addAll(editionReferences);
        // For translated languages the English templates also count as stock, so English template
        // comment lines left in a file such as messages_de.yml are replaced rather than kept as
        // user text.
        if (!languageCode.equals("en")) {
            for (String folder : List.of(
                    DISC_LANGUAGE_FOLDER_NAME,
                    "disclanguage/legacy/2.0.0",
                    "disclanguage/legacy/public-access"
            )) {
                commentReferences.add(loadOptionalBundledMessages(
                        plugin.getEditionFeatures().getLocaleResourcePath(folder, "en")
                ));
            }
            for (String root : List.of(
                    LEGACY_110_RESOURCE_ROOT,
                    LEGACY_3_RESOURCE_ROOT,
                    LEGACY_4_RESOURCE_ROOT
            )) {
                commentReferences.add(loadOptionalBundledMessages(root + "messages_en.yml"));
            }
            for (String path : ReleasedLocaleMigration.referencePaths(DISC_LANGUAGE_FOLDER_NAME, "en")) {
                commentReferences.add(loadOptionalBundledMessages(path));
            }
        }

        File targetFile = new File(plugin.getDataFolder(), DISC_LANGUAGE_FOLDER_NAME + "/messages_" + languageCode + ".yml");
        if (!targetFile.exists()) {
            // Work on a copy, because bundledMessages is also passed as the defaults and as a
            // reference and must stay as loaded.
            YamlConfiguration newMessages = cloneConfiguration(bundledMessages);
            if (languageCode.equals("en")) {
                // The config values are copied first and the root file values second, both with
                // onlyMissing false, so the root file wins when both define the same key.
                migrateLegacyConfigMessages(plugin.getConfig(), newMessages);
                migrateLegacyRootMessages(legacyRootMessages, newMessages);
                AttachedMessageTemplateMigration.split(plugin.getConfig(), newMessages);
                if (legacyRootMessages != null) {
                    AttachedMessageTemplateMigration.split(legacyRootMessages, newMessages);
                }
            }
            AttachedMessageTemplateMigration.split(newMessages, newMessages);
            // The merge builds the values and organizeComments then rebuilds the layout and
            // comments; a new file gets the same treatment as an existing one.
            newMessages = mergeCurrentValuesIntoBundledTemplate(
                    newMessages,
                    bundledMessages,
                    legacy110Messages,
                    legacy3Messages,
                    legacy4Messages,
                    released200Messages,
                    previousPublicAccessMessages,
                    editionReferences
            );
            newMessages = organizeComments(
                    newMessages,
                    bundledMessages,
                    commentReferences
            );
            // The result goes back to the caller's aggregate flag, and the creation is logged only
            // when the save succeeded.
            boolean saved = saveMessages(targetFile, newMessages);
            if (saved) {
                plugin.getLogger().info("Created disclanguage/messages_" + languageCode + ".yml.");
            }
            return saved;
        }

        // From here the file already exists; a null or schema-mismatched load returns false
        // without touching the file.
        YamlConfiguration currentMessages = loadCurrentMessagesFile(targetFile);
        if (currentMessages == null) {
            return false;
        }
        if (!canSynchronize(currentMessages, bundledMessages, targetFile)) {
            return false;
        }
        // This serialized snapshot is compared after the merge, so an unchanged file is neither
        // backed up nor rewritten.
        String beforeSync = currentMessages.saveToString();

        if (languageCode.equals("en")) {
            // With onlyMissing set to true, edits already in messages_en.yml win; legacy values
            // only fill keys the file lacks.
            migrateLegacyConfigMessages(plugin.getConfig(), currentMessages, true);
            migrateLegacyRootMessages(legacyRootMessages, currentMessages, true);
        }

        findMissingValueKeys(currentMessages, bundledMessages);
        String currentVersion = getVersionValue(currentMessages);
        String bundledVersion = getVersionValue(bundledMessages);
        boolean versionChanged = (!bundledVersion.isBlank() && !currentVersion.equals(bundledVersion))
                || !Objects.equals(
                currentMessages.get(PROFILE_PATH),
                bundledMessages.get(PROFILE_PATH)
        );

        currentMessages = mergeCurrentValuesIntoBundledTemplate(
                currentMessages,
                bundledMessages,
                legacy110Messages,
                legacy3Messages,
                legacy4Messages,
                released200Messages,
                previousPublicAccessMessages,
                editionReferences
        );
        currentMessages = organizeComments(
                currentMessages,
                bundledMessages,
                commentReferences
        );

        // The comparison is on full serialized text, so a change that only touches comments or key
        // order still counts as a change and triggers a save.
        if (beforeSync.equals(currentMessages.saveToString())) {
            return true;
        }
        // The backup must succeed before the save; on failure the file is left untouched and the
        // language counts as failed.
        if (!backupLanguageFile(targetFile, languageCode)) {
            return false;
        }
        boolean saved = saveMessages(targetFile, currentMessages);
        if (saved) {
            plugin.getLogger().info("Synchronized disclanguage/messages_" + languageCode + ".yml.");
        }
        return saved;
    }

    /**
     * This overload and the two after it fill the next missing argument with null or an empty list
     * and delegate, ending at the full version below.
     */
    private YamlConfiguration mergeCurrentValuesIntoBundledTemplate(
            YamlConfiguration currentMessages,
            YamlConfiguration bundledMessages,
            YamlConfiguration legacyMessages,
            YamlConfiguration legacy3Messages,
            YamlConfiguration legacy4Messages
    ) {
        return mergeCurrentValuesIntoBundledTemplate(
                currentMessages,
                bundledMessages,
                legacyMessages,
                legacy3Messages,
                legacy4Messages,
                null
        );
    }

    private YamlConfiguration mergeCurrentValuesIntoBundledTemplate(
            YamlConfiguration currentMessages,
            YamlConfiguration bundledMessages,
            YamlConfiguration legacyMessages,
            YamlConfiguration legacy3Messages,
            YamlConfiguration legacy4Messages,
            YamlConfiguration released200Messages
    ) {
        return mergeCurrentValuesIntoBundledTemplate(
                currentMessages,
                bundledMessages,
                legacyMessages,
                legacy3Messages,
                legacy4Messages,
                released200Messages,
                null
        );
    }

    private YamlConfiguration mergeCurrentValuesIntoBundledTemplate(
            YamlConfiguration currentMessages,
            YamlConfiguration bundledMessages,
            YamlConfiguration legacyMessages,
            YamlConfiguration legacy3Messages,
            YamlConfiguration legacy4Messages,
            YamlConfiguration released200Messages,
            YamlConfiguration previousPublicAccessMessages
    ) {
        return mergeCurrentValuesIntoBundledTemplate(
                currentMessages,
                bundledMessages,
                legacyMessages,
                legacy3Messages,
                legacy4Messages,
                released200Messages,
                previousPublicAccessMessages,
                List.of()
        );
    }

    /**
     * Builds the reference list with the legacy, released and public-access templates first, then
     * the bundled template, then the edition references. The current file, template, references
     * and the version and template-profile paths are all passed to ReleasedLocaleMigration.merge.
     */
    private YamlConfiguration mergeCurrentValuesIntoBundledTemplate(
            YamlConfiguration currentMessages,
            YamlConfiguration bundledMessages,
            YamlConfiguration legacyMessages,
            YamlConfiguration legacy3Messages,
            YamlConfiguration legacy4Messages,
            YamlConfiguration released200Messages,
            YamlConfiguration previousPublicAccessMessages,
            List<YamlConfiguration> editionReferences
    ) {
        List<YamlConfiguration> references = new ArrayList<>(Arrays.asList(
                legacyMessages,
                legacy3Messages,
                legacy4Messages,
                released200Messages,
                previousPublicAccessMessages,
                bundledMessages
        ));
        references.addAll(editionReferences);
        YamlConfiguration merged = ReleasedLocaleMigration.merge(
                currentMessages,
                bundledMessages,
                references,
                Set.of(VERSION_PATH, PROFILE_PATH)
        );
        // The split reads the pre-merge current file and writes into the merged result.
        AttachedMessageTemplateMigration.split(currentMessages, merged);
        return merged;
    }

    /**
     * Rebuilds the configuration on top of the defaults, keeping the current values.
     *
     * <p>Comments found in any of the reference templates are treated as stock and
     * replaced by the defaults' comments. Any other comment is kept and appended
     * after deduplication; inline comments are taken from the current file.</p>
     */
    public static YamlConfiguration organizeComments(
            YamlConfiguration current,
            YamlConfiguration defaults,
            List<YamlConfiguration> references
    ) {
        // Stock lines are matched by exact text, so a comment line that differs from a template
        // line by one character is treated as user text.
        Set<String> stock = new LinkedHashSet<>();
        for (YamlConfiguration reference : references) {
            if (reference == null) {
                continue;
            }
            stock.addAll(reference.options().getHeader());
            stock.addAll(reference.options().getFooter());
            for (String key : reference.getKeys(true)) {
                stock.addAll(reference.getComments(key));
            }
        }

        // Starting from a comment-preserving copy of the defaults gives the result the template's
        // key order and comments; keys missing from current keep their template values.
        YamlConfiguration ordered = new YamlConfiguration();
        ordered.options().parseComments(true);
        try {
            // The defaults have already passed validation, so a failed reparse here is treated as
            // an internal error rather than a skipped file.
            ordered.loadFromString(defaults.saveToString());
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException("Cannot clone validated Discord language template", exception);
        }
        for (String key : current.getKeys(true)) {
            // Section paths are not assigned, because setting a section would replace the
            // template's subtree; their leaves are copied one by one, while comments are still
            // applied to the section keys.
            if (!current.isConfigurationSection(key)) {
                ordered.set(key, current.get(key));
            }
            ordered.setComments(
                    key,
                    mergeComments(current.getComments(key), defaults.getComments(key), stock)
            );
            // Inline comments come only from current, so an empty list there clears any inline
            // comment in the template.
            ordered.setInlineComments(key, current.getInlineComments(key));
        }
        // The header and footer follow the same defaults-first rule as key comments.
        ordered.options().setHeader(mergeComments(
                current.options().getHeader(),
                defaults.options().getHeader(),
                stock
        ));
        ordered.options().setFooter(mergeComments(
                current.options().getFooter(),
                defaults.options().getFooter(),
                stock
        ));
        return ordered;
    }

    /**
     * Starts from the default lines and appends current lines that are non-null, non-blank, not
     * stock and not already present. Example: defaults ["Intro"], current ["Intro", "my note",
     * "Old intro"], with "Old intro" found in a reference, gives ["Intro", "my note"].
     */
    private static List<String> mergeComments(
            List<String> current,
            List<String> defaults,
            Set<String> stock
    ) {
        List<String> merged = new ArrayList<>(defaults);
        for (String line : current) {
            if (line != null && !line.isBlank() && !stock.contains(line) && !merged.contains(line)) {
                merged.add(line);
            }
        }
        return merged;
    }

    /**
     * Returns true when the legacy root file has any key beyond the version, the profile, and the
     * messages paths of the English template and its reference files. It also returns true if the
     * English template cannot be loaded, which keeps the file.
     */
    private boolean hasUnknownRootFields(YamlConfiguration root) {
        Set<String> recognized = new HashSet<>(Set.of(VERSION_PATH, PROFILE_PATH));
        YamlConfiguration defaults = loadBundledMessages("en");
        if (defaults == null) {
            return true;
        }
        for (String key : defaults.getKeys(true)) {
            // getKeys(true) lists section paths as well as leaves, so both "messages" itself and
            // every nested path count as recognized.
            if (key.equals(MESSAGES_ROOT) || key.startsWith(MESSAGES_ROOT + ".")) {
                recognized.add(key);
            }
        }
        for (String path : ReleasedLocaleMigration.referencePaths(DISC_LANGUAGE_FOLDER_NAME, "en")) {
            YamlConfiguration reference = loadOptionalBundledMessages(path);
            if (reference != null) {
                for (String key : reference.getKeys(true)) {
                    if (key.equals(MESSAGES_ROOT) || key.startsWith(MESSAGES_ROOT + ".")) {
                        recognized.add(key);
                    }
                }
            }
        }
        for (String key : root.getKeys(true)) {
            if (!recognized.contains(key)) {
                return true;
            }
        }
        // Reached only when every key is recognized; a scalar "messages" value still counts as
        // unknown, because the template has "messages" as a section, so the name matches but the
        // shape does not.
        return root.contains(MESSAGES_ROOT, true)
                && !root.isConfigurationSection(MESSAGES_ROOT);
    }

    /**
     * Only IllegalArgumentException from validateSchema becomes false with a warning that names
     * the file; any other exception propagates to the caller.
     */
    private boolean canSynchronize(
            YamlConfiguration current,
            YamlConfiguration defaults,
            File file
    ) {
        try {
            ReleasedLocaleMigration.validateSchema(
                    current,
                    defaults,
                    VERSION_PATH
            );
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning(
                    "Skipped " + file.getName() + ": " + exception.getMessage()
            );
            return false;
        }
    }

    /**
     * True only when both configurations contain the key and the values are equal under
     * Objects.equals; for example, "Hello" in both gives true, while a blank key gives false.
     */
    private boolean isUnchangedLegacyDefault(
            YamlConfiguration currentMessages,
            YamlConfiguration legacyMessages,
            String key
    ) {
        if (currentMessages == null || legacyMessages == null || key == null || key.isBlank()) {
            return false;
        }
        if (!currentMessages.contains(key) || !legacyMessages.contains(key)) {
            return false;
        }
        return Objects.equals(
                currentMessages.get(key),
                legacyMessages.get(key)
        );
    }

    private void migrateLegacyConfigMessages(FileConfiguration legacyConfig, YamlConfiguration targetMessages) {
        migrateLegacyConfigMessages(legacyConfig, targetMessages, false);
    }

    /**
     * Copies every leaf under messages from the plugin config into the target, together with its
     * block and inline comments, which organizeComments later sorts out.
     */
    private void migrateLegacyConfigMessages(
            FileConfiguration legacyConfig,
            YamlConfiguration targetMessages,
            boolean onlyMissing
    ) {
        if (legacyConfig == null || targetMessages == null) {
            return;
        }

        ConfigurationSection legacyMessagesSection = legacyConfig.getConfigurationSection(MESSAGES_ROOT);
        if (legacyMessagesSection == null) {
            return;
        }

        for (String key : legacyMessagesSection.getKeys(true)) {
            // Keys from the section are relative, so the "messages." prefix is added back to
            // address the same path in both configurations.
            String sourcePath = MESSAGES_ROOT + "." + key;
            // getKeys(true) also returns section paths; skipping them leaves only leaves, which
            // carry the values.
            if (isSection(legacyConfig, sourcePath)) {
                continue;
            }
            // contains with ignoreDefault true checks only values actually set in the target.
            if (onlyMissing && targetMessages.contains(sourcePath, true)) {
                continue;
            }
            targetMessages.set(sourcePath, legacyConfig.get(sourcePath));
            targetMessages.setComments(sourcePath, legacyConfig.getComments(sourcePath));
            targetMessages.setInlineComments(sourcePath, legacyConfig.getInlineComments(sourcePath));
        }
    }

    private void migrateLegacyRootMessages(FileConfiguration legacyRootMessages, YamlConfiguration targetMessages) {
        migrateLegacyRootMessages(legacyRootMessages, targetMessages, false);
    }

    /**
     * Same copy as for the config messages, plus the legacy header and footer are appended line by
     * line, skipping lines already present.
     */
    private void migrateLegacyRootMessages(
            FileConfiguration legacyRootMessages,
            YamlConfiguration targetMessages,
            boolean onlyMissing
    ) {
        // legacyRootMessages is null whenever no root messages.yml exists, which makes this call a
        // no-op.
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
            if (onlyMissing && targetMessages.contains(sourcePath, true)) {
                continue;
            }
            targetMessages.set(sourcePath, legacyRootMessages.get(sourcePath));
            targetMessages.setComments(sourcePath, legacyRootMessages.getComments(sourcePath));
            targetMessages.setInlineComments(sourcePath, legacyRootMessages.getInlineComments(sourcePath));
        }

        // The header is merged even in onlyMissing mode: target ["A"] and legacy ["A", "B"] become
        // ["A", "B"].
        List<String> header = new ArrayList<>(targetMessages.options().getHeader());
        for (String line : legacyRootMessages.options().getHeader()) {
            if (!header.contains(line)) {
                header.add(line);
            }
        }
        targetMessages.options().setHeader(header);

        List<String> footer = new ArrayList<>(targetMessages.options().getFooter());
        for (String line : legacyRootMessages.options().getFooter()) {
            if (!footer.contains(line)) {
                footer.add(line);
            }
        }
        targetMessages.options().setFooter(footer);
    }

    /**
     * Resolves the edition's path for the language and logs read and parse failures, returning
     * null; every caller treats null as a failure.
     */
    private YamlConfiguration loadBundledMessages(String languageCode) {
        String resourcePath = plugin.getEditionFeatures()
                .getLocaleResourcePath(DISC_LANGUAGE_FOLDER_NAME, languageCode);
        try {
            return YamlConfigurationLoader.loadResource(plugin, resourcePath);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to read bundled " + resourcePath + ": " + exception.getMessage());
            return null;
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to parse bundled " + resourcePath + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Same loading as loadBundledMessages, but callers accept the null result and continue without
     * that reference.
     */
    private YamlConfiguration loadOptionalBundledMessages(String resourcePath) {
        try {
            return YamlConfigurationLoader.loadResource(plugin, resourcePath);
        } catch (IOException exception) {
            plugin.getLogger().warning(
                    "Failed to read optional legacy Discord language file " + resourcePath
                            + ": " + exception.getMessage()
            );
            return null;
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().warning(
                    "Failed to parse optional legacy Discord language file " + resourcePath
                            + ": " + exception.getMessage()
            );
            return null;
        }
    }

    /**
     * The declared schema is checked on the raw file text before parsing; catching
     * RuntimeException as well turns validation errors into a null result with a warning.
     */
    private YamlConfiguration loadCurrentMessagesFile(File file) {
        try {
            ReleasedLocaleMigration.validateDeclaredSchema(
                    Files.readString(file.toPath()),
                    VERSION_PATH
            );
            return AdditiveYamlMigration.load(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            plugin.getLogger().warning("Failed to load " + file.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Collects leaf keys of the bundled template that the current file does not contain; the
     * TreeSet returns them in sorted order.
     */
    private Set<String> findMissingValueKeys(FileConfiguration currentMessages, FileConfiguration bundledMessages) {
        Set<String> missingKeys = new TreeSet<>();
        for (String key : bundledMessages.getKeys(true)) {
            if (isSection(bundledMessages, key)) {
                continue;
            }
            if (!currentMessages.contains(key)) {
                missingKeys.add(key);
            }
        }
        return missingKeys;
    }

    private boolean isSection(FileConfiguration config, String key) {
        // Null-safe: a null config counts as having no sections.
        return config != null && config.getConfigurationSection(key) != null;
    }

    /**
     * Gives "" for a null config or a missing value, otherwise the trimmed string form, so a
     * stored number 5 and the text " 5 " both give "5".
     */
    private String getVersionValue(FileConfiguration config) {
        if (config == null || config.get(VERSION_PATH) == null) {
            return "";
        }
        return String.valueOf(config.get(VERSION_PATH)).trim();
    }

    /**
     * Copies by serializing and reparsing with comment parsing on, so comments come along; on
     * failure it logs and returns the empty configuration.
     */
    private YamlConfiguration cloneConfiguration(YamlConfiguration source) {
        YamlConfiguration clone = new YamlConfiguration();
        clone.options().parseComments(true);
        try {
            clone.loadFromString(source.saveToString());
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to clone bundled Discord language template.");
        }
        return clone;
    }

    private boolean saveMessages(File targetFile, YamlConfiguration messages) {
        try {
            // Delegates to AdditiveYamlMigration.saveAtomic; an IOException is logged as severe
            // and turned into false for the caller's status.
            AdditiveYamlMigration.saveAtomic(messages, targetFile.toPath());
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save " + targetFile.getPath() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Each call makes a new file with a unique name, for example
     * messages_de-before-sync-<random>.yml, so earlier backups are kept.
     */
    private boolean backupLanguageFile(File sourceFile, String languageCode) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/" + DISC_LANGUAGE_FOLDER_NAME);
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create disclanguage backup folder.");
            return false;
        }
        try {
            // createTempFile creates the empty file itself, so the copy below needs
            // REPLACE_EXISTING to overwrite it.
            File backupFile = Files.createTempFile(
                    backupFolder.toPath(),
                    "messages_" + languageCode + "-before-sync-",
                    ".yml"
            ).toFile();
            Files.copy(sourceFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning(
                    "Could not back up " + sourceFile.getName() + ": " + exception.getMessage()
            );
            return false;
        }
    }

    /**
     * Copies the legacy root messages file into the disclanguage backup folder.
     *
     * <p>An existing backup is never overwritten; if one is already present,
     * the copy goes to a new uniquely named file instead.</p>
     */
    private boolean backupLegacyRootMessagesFile(File legacyRootMessagesFile) {
        File backupFolder = new File(plugin.getDataFolder(), "backups/" + DISC_LANGUAGE_FOLDER_NAME);
        if (!backupFolder.exists() && !backupFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create disclanguage backup folder.");
            return false;
        }
        File backupFile = new File(backupFolder, "messages-before-disclanguage.yml");
        try {
            // The fixed name is used for the first backup; after that createTempFile supplies a
            // unique name.
            if (backupFile.exists()) {
                backupFile = Files.createTempFile(
                        backupFolder.toPath(),
                        "messages-before-disclanguage-",
                        ".yml"
                ).toFile();
            }
            // REPLACE_EXISTING is needed when createTempFile has already created the empty target
            // file.
            Files.copy(legacyRootMessagesFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up old root messages.yml: " + exception.getMessage());
            return false;
        }
    }
}
