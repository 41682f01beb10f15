package com.telvetor.mguidiscbridge.language;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads localized plugin messages from the plugin data folder.
 */
public final class LanguageManager {

    private static final String[] SUPPORTED_LANGUAGES = {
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
    };

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * This caches parsed files by normalized code. It is filled on demand and cleared by reload.
     */
    private final Map<String, FileConfiguration> loadedLanguages = new HashMap<>();
    private String configuredLanguageCode;

    /**
     * Creates a language manager.
     *
     * @param plugin plugin instance
     */
    public LanguageManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reloads all configured language files.
     */
    public void reload() {
        // Clearing first makes edited files on disk take effect. English is loaded last as the
        // shared fallback.
        loadedLanguages.clear();
        configuredLanguageCode = normalizeLanguageCode(plugin.getConfigManager().getLanguageCode());
        ensureLanguageLoaded(configuredLanguageCode);
        String fallbackLanguage = normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
        ensureLanguageLoaded(fallbackLanguage);
        ensureLanguageLoaded("en");
    }

    /**
     * Sends a localized message to a command sender.
     *
     * @param sender receiver
     * @param path language key
     */
    public void send(CommandSender sender, String path) {
        send(sender, path, Collections.emptyMap());
    }

    /**
     * Sends a localized message with placeholders.
     *
     * @param sender receiver
     * @param path language key
     * @param placeholders placeholder replacements
     */
    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        // When the key is missing in both the chosen language and English, the path itself is
        // shown.
        sender.sendMessage(format(sender, getRawString(sender, path, path), placeholders));
    }

    /**
     * Sends a localized list to a command sender.
     *
     * @param sender receiver
     * @param path language key
     * @param placeholders placeholder replacements
     */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        FileConfiguration config = getLanguageFor(sender);
        List<String> lines = config.getStringList(path);
        // An empty list in the chosen language falls back to English. If both are empty, the path
        // itself is sent as a single line.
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

    /**
     * Formats a raw message with color and the plugin prefix.
     *
     * @param input raw message
     * @return formatted message
     */
    public String format(String input) {
        return format(input, Collections.emptyMap());
    }

    /**
     * Formats a raw message with placeholders, color and the plugin prefix.
     *
     * @param input raw message
     * @param placeholders placeholder replacements
     * @return formatted message
     */
    public String format(String input, Map<String, String> placeholders) {
        return format(null, input, placeholders);
    }

    /**
     * Formats a raw message for a sender with placeholders, color and the plugin prefix.
     *
     * @param sender receiver used to pick the language, may be null
     * @param input raw message
     * @param placeholders placeholder replacements
     * @return formatted message
     */
    public String format(CommandSender sender, String input, Map<String, String> placeholders) {
        String output = input == null ? "" : input;
        // {prefix} is replaced before the custom placeholders, so a placeholder value containing
        // {prefix} stays as typed. placeholders must not be null.
        output = output.replace("{prefix}", getRawString(sender, "prefix", ""));
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}",
                    entry.getValue() == null ? "" : entry.getValue());
        }

        // Color codes are translated last, so & codes inside the prefix and placeholder values are
        // colored too.
        return ChatColor.translateAlternateColorCodes('&', output);
    }

    /**
     * Returns the language code effective for a command sender.
     *
     * <p>Players can use their client locale when client locale use is
     * enabled. Otherwise the configured language is used, then the fallback
     * language, then English.</p>
     *
     * @param sender command sender
     * @return supported language folder code
     */
    public String getLanguageCodeFor(CommandSender sender) {
        // The client locale is used only when enabled, supported and bundled. Otherwise the order
        // is configured, then fallback, then English.
        if (sender instanceof Player player
                && plugin.getConfigManager() != null
                && plugin.getConfigManager().isUseClientLocale()) {
            String localeLanguage = normalizeMinecraftLocale(player.getLocale());
            if (isSupportedLanguage(localeLanguage) && ensureLanguageLoaded(localeLanguage)) {
                return localeLanguage;
            }
        }

        String fallbackLanguage = plugin.getConfigManager() == null
                ? "en"
                : normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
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

    private FileConfiguration getLanguageConfig(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        if (!ensureLanguageLoaded(safeLanguage)) {
            ensureLanguageLoaded("en");
            return loadedLanguages.get("en");
        }

        return loadedLanguages.getOrDefault(safeLanguage, loadedLanguages.get("en"));
    }

    /**
     * Returns true when the code is cached, or bundled in the jar, in which case a missing
     * data-folder copy is extracted first. A code with no bundled file is never read from disk,
     * even when a file exists there.
     */
    private boolean ensureLanguageLoaded(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        if (loadedLanguages.containsKey(safeLanguage)) {
            return true;
        }

        String resourcePath = "language/messages_" + safeLanguage + ".yml";
        if (plugin.getClass().getClassLoader().getResource(resourcePath) == null) {
            if (!"en".equals(safeLanguage)) {
                plugin.getLogger().warning("Language file " + resourcePath
                        + " was not found in the jar. Falling back to English.");
            }
            return false;
        }

        File languageFolder = new File(plugin.getDataFolder(), "language");
        File languageFile = new File(languageFolder, "messages_" + safeLanguage + ".yml");
        if (!languageFile.exists()) {
            plugin.saveResource(resourcePath, false);
        }

        loadedLanguages.put(safeLanguage, YamlConfiguration.loadConfiguration(languageFile));
        return true;
    }

    private String getRawString(CommandSender sender, String path, String fallback) {
        FileConfiguration config = getLanguageFor(sender);
        String value = config.getString(path);
        if (value != null) {
            return value;
        }

        if (!"en".equals(getLanguageCodeFor(sender))) {
            value = getLanguageConfig("en").getString(path);
            if (value != null) {
                return value;
            }
        }

        return fallback;
    }

    /**
     * Maps client locales to folder codes: "en_US" becomes "en" and "zh_TW" becomes "zh_tw". The
     * Chinese codes keep their region because each has its own file.
     */
    private String normalizeMinecraftLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }

        String normalized = locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("zh_cn".equals(normalized) || "zh_hk".equals(normalized) || "zh_tw".equals(normalized)) {
            return normalized;
        }

        int underscoreIndex = normalized.indexOf('_');
        // The check is > 0, so a locale starting with an underscore is returned whole.
        if (underscoreIndex > 0) {
            return normalized.substring(0, underscoreIndex);
        }

        return normalized;
    }

    /**
     * Null or blank means English. Otherwise the value is trimmed, lowercased and hyphens become
     * underscores, so "ZH-CN" becomes "zh_cn".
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
