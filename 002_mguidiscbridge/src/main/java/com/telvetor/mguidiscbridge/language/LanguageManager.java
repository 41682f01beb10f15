/*
 * Loads message files on demand, picks one per command sender, and formats the looked-up strings
 * with placeholders and '&' color codes. The chosen language is the player's client locale when
 * enabled and supported, else the configured code, else the fallback code, else English. A key
 * missing from the chosen file is looked up in English and then replaced by a caller default.
 * Loaded files are kept in a map that reload clears and refills with the configured, fallback and
 * English files; other languages load the first time a sender needs them, copying the bundled file
 * into the data folder if it is absent.
 */
package com.telvetor.mguidiscbridge.language;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {

    /**
     * Only these codes can be selected from a client locale or the config, even if other files
     * exist on disk.
     */
    private static final String[] SUPPORTED_LANGUAGES = {
            "en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv",
            "uk", "zh_cn", "zh_hk", "zh_tw"
    };

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Keyed by normalized code; an entry exists once ensureLanguageLoaded succeeded, possibly as
     * an empty config after a parse failure.
     */
    private final Map<String, FileConfiguration> loadedLanguages = new HashMap<>();
    /**
     * Stored normalized but unchecked; getLanguageCodeFor verifies it is supported before using
     * it.
     */
    private String configuredLanguageCode;

    public LanguageManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        // reload reads plugin.getConfigManager() without a null check, so the config manager must
        // exist before this constructor runs.
        reload();
    }

    public void reload() {
        // Clearing first forces every file, including lazily loaded ones, to be read again from
        // disk.
        loadedLanguages.clear();
        this.configuredLanguageCode = normalizeLanguageCode(plugin.getConfigManager().getLanguageCode());

        ensureLanguageLoaded(configuredLanguageCode);
        String fallbackLanguage = normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
        ensureLanguageLoaded(fallbackLanguage);
        ensureLanguageLoaded("en");
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Collections.emptyMap());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        // The path doubles as the fallback, so a key missing in every language is shown as its
        // path.
        sender.sendMessage(format(sender, getRawString(sender, path, path), placeholders));
    }

    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        FileConfiguration config = getLanguageFor(sender);
        List<String> lines = config.getStringList(path);
        // An empty list in the sender's language falls back to the English list; if that is empty
        // too, the path itself is sent as one formatted line.
        if (lines.isEmpty() && !"en".equals(getLanguageCodeFor(sender))) {
            lines = getLanguageConfig("en").getStringList(path);
        }
        if (lines.isEmpty()) {
            sender.sendMessage(format(sender, path, placeholders));
            return;
        }

        for (String line : lines) {
            sender.sendMessage(format(sender, line, placeholders));
        }
    }

    public String format(String input) {
        return format(input, Collections.emptyMap());
    }

    public String format(String input, Map<String, String> placeholders) {
        return format(null, input, placeholders);
    }

    /**
     * {prefix} is replaced first, using the sender's language (no client locale when sender is
     * null), then each placeholder in map order, and finally '&' codes are translated, including
     * those inside placeholder values. Example: "{prefix}&aHi {player}" with prefix "&7[MB] " and
     * player=Steve gives "§7[MB] §aHi Steve".
     */
    public String format(CommandSender sender, String input, Map<String, String> placeholders) {
        String output = input == null ? "" : input;
        output = output.replace("{prefix}", getRawString(sender, "prefix", ""));

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }

        return ChatColor.translateAlternateColorCodes('&', output);
    }

    public String getLanguageCodeFor(CommandSender sender) {
        if (sender instanceof Player player && plugin.getConfigManager() != null && plugin.getConfigManager().isUseClientLocale()) {
            String localeLanguage = normalizeMinecraftLocale(player.getLocale());
            // ensureLanguageLoaded returns false when the jar has no file for the code, so the
            // selection moves on to the configured language.
            if (isSupportedLanguage(localeLanguage) && ensureLanguageLoaded(localeLanguage)) {
                return localeLanguage;
            }
        }

        String fallbackLanguage = plugin.getConfigManager() == null ? "en" : normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
        if (isSupportedLanguage(configuredLanguageCode) && ensureLanguageLoaded(configuredLanguageCode)) {
            return configuredLanguageCode;
        }
        if (isSupportedLanguage(fallbackLanguage) && ensureLanguageLoaded(fallbackLanguage)) {
            return fallbackLanguage;
        }
        return "en";
    }

    private FileConfiguration getLanguageFor(CommandSender sender) {
        return getLanguageConfig(getLanguageCodeFor(sender));
    }

    /**
     * A code that cannot be loaded is answered with the English file.
     */
    private FileConfiguration getLanguageConfig(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        if (!ensureLanguageLoaded(safeLanguage)) {
            ensureLanguageLoaded("en");
            return loadedLanguages.get("en");
        }
        return loadedLanguages.getOrDefault(safeLanguage, loadedLanguages.get("en"));
    }

    /**
     * Returns true also after a parse failure, because an empty config is cached; lookups then
     * fall back to English key by key. saveResource with false does not replace an existing file,
     * so server edits are kept.
     */
    private boolean ensureLanguageLoaded(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        if (loadedLanguages.containsKey(safeLanguage)) {
            return true;
        }

        String resourcePath = "language/messages_" + safeLanguage + ".yml";
        if (plugin.getClass().getClassLoader().getResource(resourcePath) == null) {
            if (!"en".equals(safeLanguage)) {
                plugin.getLogger().warning("Language file " + resourcePath + " was not found in the jar. Falling back to English.");
            }
            return false;
        }

        File languageFolder = new File(plugin.getDataFolder(), "language");
        File languageFile = new File(languageFolder, "messages_" + safeLanguage + ".yml");
        if (!languageFile.exists()) {
            plugin.saveResource(resourcePath, false);
        }

        try {
            loadedLanguages.put(safeLanguage, YamlConfigurationLoader.loadFile(languageFile));
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to load language file " + languageFile.getName() + ": " + exception.getMessage());
            loadedLanguages.put(safeLanguage, new YamlConfiguration());
        }
        return true;
    }

    private String getRawString(CommandSender sender, String path, String fallback) {
        FileConfiguration config = getLanguageFor(sender);
        String value = config.getString(path);
        if (value != null) {
            return value;
        }
        // English is tried only when the selected language is not English, avoiding a second
        // identical lookup.
        if (!"en".equals(getLanguageCodeFor(sender))) {
            value = getLanguageConfig("en").getString(path);
            if (value != null) {
                return value;
            }
        }
        return fallback;
    }

    private String normalizeMinecraftLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }

        // Examples: "en_US" gives "en", "zh_TW" gives "zh_tw", and "pt-BR" becomes "pt_br" and
        // then "pt", which is not in the supported list.
        String normalized = locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("zh_cn") || normalized.equals("zh_hk") || normalized.equals("zh_tw")) {
            return normalized;
        }

        int underscoreIndex = normalized.indexOf('_');
        if (underscoreIndex > 0) {
            return normalized.substring(0, underscoreIndex);
        }
        return normalized;
    }

    /**
     * Null or blank becomes "en"; otherwise the value is trimmed, lowercased and hyphens become
     * underscores, e.g. " ZH-CN " gives "zh_cn". Unlike the locale form, the region is kept.
     */
    private String normalizeLanguageCode(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "en";
        }
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private boolean isSupportedLanguage(String languageCode) {
        if (languageCode == null || languageCode.isBlank()) {
            return false;
        }

        for (String supportedLanguage : SUPPORTED_LANGUAGES) {
            if (supportedLanguage.equalsIgnoreCase(languageCode)) {
                return true;
            }
        }
        return false;
    }
}
