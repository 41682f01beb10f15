/*
 * Maps player or server language choices onto one of fifteen supported codes and serves message
 * templates read from per-language YAML files in the data folder's disclanguage directory. Aliases
 * and display names are filled once at construction, while the loaded files can be refreshed with
 * reload. A template lookup resolves the language, normalizes it, reads the string list under
 * messages.<path> from that language's file, and falls back to the English file when the first
 * lookup comes back empty. Free-form input such as "Français" or "zh-CN" is matched through
 * accent-, case- and punctuation-folded aliases, and no match gives null rather than a default.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.player.PlayerPreference;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class DiscordMessageTemplateManager {
    /**
     * This fixed set and order of codes bounds which files reload reads, what
     * normalizeLanguageCode accepts and the order of getLanguageSuggestions.
     */
    private static final List<String> SUPPORTED_LANGUAGE_CODES = List.of(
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
    /**
     * Holds only the languages whose file existed at the last reload; an absent language yields no
     * template, so lookups fall through to English.
     */
    private final Map<String, YamlConfiguration> templatesByLanguage = new LinkedHashMap<>();
    /**
     * Keys are folded with normalizeAlias and values are supported codes; a later put with the
     * same folded key replaces the earlier code.
     */
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final Map<String, String> displayNames = new LinkedHashMap<>();

    /**
     * Aliases and names are registered before the first load; files that appear on disk later are
     * seen only after another reload call.
     */
    public DiscordMessageTemplateManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        registerLanguages();
        reload();
    }

    /**
     * Clearing first means a file removed since the previous call stops being served instead of
     * leaving stale text in memory.
     */
    public void reload() {
        templatesByLanguage.clear();

        for (String languageCode : SUPPORTED_LANGUAGE_CODES) {
            File file = new File(plugin.getDataFolder(), "disclanguage/messages_" + languageCode + ".yml");

            if (!file.exists()) {
                continue;
            }

            templatesByLanguage.put(languageCode, YamlConfiguration.loadConfiguration(file));
        }
    }

    /**
     * Picks the recipient's preferred language, or the server default, and delegates to the
     * code-based lookup.
     */
    public List<String> getMessageTemplate(UUID recipientUuid, String templatePath) {
        return getMessageTemplate(getEffectiveLanguageCode(recipientUuid), templatePath);
    }

    public List<String> getDefaultMessageTemplate(String templatePath) {
        return getMessageTemplate(plugin.getConfigManager().getDefaultDiscordLanguageCode(), templatePath);
    }

    /**
     * The lookup has two stages, and an unsupported or blank code becomes "en" first: "PT" tries
     * only the English file, while "DE" tries the German file and then English. The result is an
     * empty list when neither file holds a non-empty list at the path.
     */
    public List<String> getMessageTemplate(String languageCode, String templatePath) {
        String safeLanguageCode = normalizeLanguageCode(languageCode);

        List<String> template = getTemplateFromLanguage(safeLanguageCode, templatePath);

        if (!template.isEmpty()) {
            return template;
        }

        template = getTemplateFromLanguage("en", templatePath);

        if (!template.isEmpty()) {
            return template;
        }

        return List.of();
    }

    /**
     * Unlike normalizeLanguageCode, this searches the alias table and reports no match as null
     * instead of defaulting to English; "Simplified Chinese" folds to "simplifiedchinese" and
     * yields "zh_cn".
     */
    public String resolveLanguageCode(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        String normalizedInput = normalizeAlias(input);

        if (aliases.containsKey(normalizedInput)) {
            return aliases.get(normalizedInput);
        }

        return null;
    }

    /**
     * A stored preference wins and is normalized on its own, so an unsupported stored code becomes
     * "en" rather than the configured default. A null UUID or an absent preference manager goes
     * straight to the configured default.
     */
    public String getEffectiveLanguageCode(UUID playerUuid) {
        if (playerUuid != null && plugin.getPlayerPreferenceManager() != null) {
            PlayerPreference preference = plugin.getPlayerPreferenceManager().get(playerUuid);

            if (preference != null && preference.getDiscordMessageLanguageCode() != null) {
                return normalizeLanguageCode(preference.getDiscordMessageLanguageCode());
            }
        }

        return normalizeLanguageCode(plugin.getConfigManager().getDefaultDiscordLanguageCode());
    }

    /**
     * Normalization maps any input to a registered code, so the outer lookup finds a name; the
     * nested default applies only if a code had no name registered.
     */
    public String getDisplayName(String languageCode) {
        String normalized = normalizeLanguageCode(languageCode);
        return displayNames.getOrDefault(normalized, displayNames.getOrDefault("en", "English"));
    }

    /**
     * Alternates each code with its native name in the supported list's order, giving 30 entries
     * such as "en", "English", "de", "Deutsch".
     */
    public List<String> getLanguageSuggestions() {
        List<String> suggestions = new ArrayList<>();

        for (String languageCode : SUPPORTED_LANGUAGE_CODES) {
            suggestions.add(languageCode);
            suggestions.add(getDisplayName(languageCode));
        }

        return suggestions;
    }

    /**
     * Returns the List.of instance itself, which is unmodifiable, so callers cannot alter the
     * supported set.
     */
    public List<String> getSupportedLanguageCodes() {
        return SUPPORTED_LANGUAGE_CODES;
    }

    /**
     * Template paths are relative to the messages section, so "mail.new" reads messages.mail.new.
     * A blank path or an unloaded language gives an empty list, and getStringList also returns an
     * empty list for an absent path.
     */
    private List<String> getTemplateFromLanguage(String languageCode, String templatePath) {
        if (templatePath == null || templatePath.isBlank()) {
            return List.of();
        }

        YamlConfiguration templateConfig = templatesByLanguage.get(normalizeLanguageCode(languageCode));

        if (templateConfig == null) {
            return List.of();
        }

        return templateConfig.getStringList("messages." + templatePath);
    }

    /**
     * Only trims, lowercases and turns hyphens into underscores, without consulting aliases: "
     * ZH-TW " becomes "zh_tw", but "english" or null falls back to "en".
     */
    private String normalizeLanguageCode(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return "en";
        }

        String normalized = languageCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');

        if (SUPPORTED_LANGUAGE_CODES.contains(normalized)) {
            return normalized;
        }

        return "en";
    }

    /**
     * register already adds each code and display name as aliases, so repeating them in the alias
     * list only rewrites the same entry.
     */
    private void registerLanguages() {
        register("en", "English", "en", "english");
        register("de", "Deutsch", "de", "german", "deutsch");
        register("es", "Español", "es", "spanish", "espanol", "español");
        register("fr", "Français", "fr", "french", "francais", "français");
        register("it", "Italiano", "it", "italian", "italiano");
        register("ja", "日本語", "ja", "japanese", "nihongo", "日本語");
        register("ko", "한국어", "ko", "korean", "hanguk", "한국어");
        register("nl", "Nederlands", "nl", "dutch", "nederlands");
        register("pl", "Polski", "pl", "polish", "polski");
        register("ru", "Русский", "ru", "russian", "russkiy", "русский");
        register("sv", "Svenska", "sv", "swedish", "svenska");
        register("uk", "Українська", "uk", "ukrainian", "ukrainska", "українська");

        register(
                "zh_cn",
                "简体中文",
                "zh_cn",
                "zh-cn",
                "simplified chinese",
                "simplifiedchinese",
                "chinese simplified",
                "简体中文"
        );

        register(
                "zh_hk",
                "繁體中文（香港）",
                "zh_hk",
                "zh-hk",
                "hong kong chinese",
                "hongkongchinese",
                "traditional chinese hong kong",
                "chinese hong kong",
                "香港繁體中文",
                "繁體中文香港",
                "繁体中文香港"
        );

        register(
                "zh_tw",
                "繁體中文",
                "zh_tw",
                "zh-tw",
                "traditional chinese",
                "traditionalchinese",
                "chinese traditional",
                "繁體中文",
                "繁体中文"
        );
    }

    /**
     * Each language records its display name once, and every alias points at the code after it is
     * folded.
     */
    private void register(String languageCode, String displayName, String... languageAliases) {
        displayNames.put(languageCode, displayName);
        aliases.put(normalizeAlias(languageCode), languageCode);
        aliases.put(normalizeAlias(displayName), languageCode);

        for (String alias : languageAliases) {
            aliases.put(normalizeAlias(alias), languageCode);
        }
    }

    /**
     * Registered aliases and user input both pass through here, so matching compares folded forms.
     * NFD splits accented letters and the regex drops the combining marks; then case, hyphens,
     * spaces, dots and commas are evened out. "Français" becomes "francais" and "Hong Kong
     * Chinese" becomes "hongkongchinese", while null folds to an empty string.
     */
    private String normalizeAlias(String input) {
        if (input == null) {
            return "";
        }

        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();

        return normalized
                .replace("-", "_")
                .replace(" ", "")
                .replace(".", "")
                .replace(",", "");
    }
}
