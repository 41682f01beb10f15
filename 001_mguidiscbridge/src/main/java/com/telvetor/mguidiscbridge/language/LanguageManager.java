/*
 * Loads per-language message YAML files and command-word tables, picks a language for each sender,
 * and renders message text for that sender. The constructor reads root aliases from the bundled
 * command-aliases.yml, builds the startup root tracker from them, then calls reload(). reload()
 * rebuilds the alias tables and the host plugin's integrated roots, and loads the configured,
 * fallback and English files. send() and format() look up raw text (sender language, then English,
 * then a fallback) and rewrite /mbdiscord references into the host's localized /mb and /mba roots
 * before filling placeholders. Help pages are assembled by making send() append to a thread-local
 * list instead of messaging the sender.
 */
package com.telvetor.mguidiscbridge.language;

import com.telvetor.mailboxgui.api.text.MailTextFormatting;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.command.HelpPagination;
import com.telvetor.mguidiscbridge.command.IntegratedActor;
import com.telvetor.mguidiscbridge.command.LocalizedRootRegistry;
import com.telvetor.mguidiscbridge.command.StartupCommandRoots;
import com.telvetor.mguidiscbridge.config.AdditiveYamlMigration;
import com.telvetor.mguidiscbridge.util.CommandAliases;
import com.telvetor.mguidiscbridge.util.CommandLocale;
import com.telvetor.mguidiscbridge.util.YamlConfigurationLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Holds per-instance caches that reload() rebuilds; the localized command registry exists only
 * between registerCommandRoots and unregisterCommandRoots.
 */
public final class LanguageManager {
    /**
     * Codes checked case-insensitively by isSupportedLanguage. They also choose which
     * languages.<code> sections are read from alias files and form the locale set given to
     * CommandLocale and StartupCommandRoots.
     */
    private static final String[] SUPPORTED_LANGUAGES = {
            "en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv", "uk", "zh_cn", "zh_hk", "zh_tw", "pt_br"
    };

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * When true, ensureLanguageLoaded never writes to the data folder; missing keys are merged
     * from bundled defaults in memory only.
     */
    private final boolean readOnly;
    /**
     * Cache keyed by normalized language code. An entry may be an empty configuration when its
     * file failed to parse; it still counts as loaded.
     */
    private final Map<String, FileConfiguration> loadedLanguages = new HashMap<>();
    /**
     * Read by getLanguageCodeFor only when the plugin has no config manager.
     */
    private String configuredLanguageCode;
    private CommandAliases commandAliases = new CommandAliases(Map.of(), Map.of());
    /**
     * Language code to canonical root ("mb" or "mba") to localized root token, taken from the host
     * plugin's alias file.
     */
    private final Map<String, Map<String, String>> integratedRoots = new HashMap<>();
    /**
     * Language code to the host's localized word for "settings".
     */
    private final Map<String, String> integratedSettings = new HashMap<>();
    /**
     * While set for the current thread, send() appends raw, unformatted text here and messages
     * nobody.
     */
    private final ThreadLocal<List<String>> collectedHelp = new ThreadLocal<>();
    /**
     * Matches stock help lines such as "&e/mbdiscord link &7- Link account", capturing the command
     * as $1 and the description as $2.
     */
    private static final Pattern STOCK_HELP_LINE = Pattern.compile("^&e(/mbdiscord [^&§\\r\\n]+?) &7- (.*)$");
    /**
     * Normalized locale to its /mbdiscord root aliases from the bundled alias file.
     */
    private final Map<String, List<String>> commandRoots = new HashMap<>();
    /**
     * Null until registerCommandRoots succeeds, and null again after unregistering or a failed
     * registration.
     */
    private LocalizedRootRegistry rootRegistry;
    private final StartupCommandRoots startupRoots;

    public LanguageManager(MailboxGUIDiscBridgePlugin plugin) {
        this(plugin, false);
    }

    /**
     * loadCommandRoots must run before StartupCommandRoots is built, because that object receives
     * the commandRoots map; reload() then needs the plugin's config manager to be available.
     */
    public LanguageManager(MailboxGUIDiscBridgePlugin plugin, boolean readOnly) {
        this.plugin = plugin;
        this.readOnly = readOnly;
        loadCommandRoots();
        startupRoots = new StartupCommandRoots("en", Set.of(SUPPORTED_LANGUAGES), commandRoots);
        reload();
    }

    public void reload() {
        // Clearing first forces edited language files to be reread on the next lookup.
        loadedLanguages.clear();
        loadCommandAliases();
        loadIntegratedRoots();
        configuredLanguageCode = normalizeLanguageCode(plugin.getConfigManager().getLanguageCode());
        ensureLanguageLoaded(configuredLanguageCode);
        String fallbackLanguage = normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
        ensureLanguageLoaded(fallbackLanguage);
        // English is loaded last as the final fallback; a failure here is only logged by
        // ensureLanguageLoaded.
        ensureLanguageLoaded("en");
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Collections.emptyMap());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        // Error-like paths mark an integrated request as failed. For example, "link.unlink-failed"
        // matches through the "-failed" suffix. "integration.playercommands-set" is the one
        // integration.* key excluded, because && binds tighter than the || chain.
        if (sender instanceof IntegratedActor.Identity actor && (path.equals("general.no-permission")
                || path.equals("general.unknown-command") || path.equals("general.players-only")
                || path.endsWith("-failed") || path.contains(".usage")
                || path.equals("discord.not-linked") || path.equals("player.preferences-loading")
                || path.equals("player.preferences-conflict")
                || path.startsWith("integration.") && !path.equals("integration.playercommands-set"))) {
            actor.fail();
        }
        // When the key exists in neither the sender's language nor English, the path itself
        // becomes the text.
        String text = getRawString(sender, path, path);
        // Collected text keeps its placeholders; sendHelpPage formats each line later with the
        // page values.
        if (collectedHelp.get() != null) {
            collectedHelp.get().add(text);
            return;
        }
        sender.sendMessage(format(sender, text, placeholders));
    }

    /**
     * Falls back to the English list only when the sender's list is empty. If both are empty, the
     * path string is formatted and sent as a single line.
     */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        FileConfiguration config = getLanguageFor(sender);
        List<String> lines = config.getStringList(path);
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
     * Order matters: roots are rewritten before {prefix} and the placeholders are filled in, so
     * command text inside placeholder values is left untouched. A null sender gets the host's
     * default command locale.
     */
    public String format(CommandSender sender, String input, Map<String, String> placeholders) {
        String output = input == null ? "" : input;
        String commandLocale = getCommandLanguageCodeFor(sender);
        output = commandAliases.render(output, commandLocale);
        // Captures any run of legacy codes (&a, §l) or hex codes (&#rrggbb) placed between the
        // root and the subcommand, so the colouring survives in $1.
        String colorPrefix = "((?:(?:[&§][0-9a-fk-or])|(?:&#[0-9a-f]{6}))*)";
        // With the admin word "admin", "/mbdiscord &cadmin reload" becomes "/mba &cdiscord
        // reload"; the lookahead stops "administrator" from matching.
        output = output.replaceAll("(?i)/mbdiscord\\s+" + colorPrefix + Pattern.quote(commandAliases.translate("admin", commandLocale))
                + "(?=[\\s&§.,;!?:]|$)", "/mba $1discord");
        // The update word is only looked ahead at, not consumed. So "/mbdiscord &eupdate" becomes
        // "/mba discord &eupdate", with the colour moved after "discord".
        output = output.replaceAll("(?i)/mbdiscord\\s+" + colorPrefix + "(?="
                + Pattern.quote(commandAliases.translate("update", commandLocale))
                + "[\\s&§.,;!?:]|" + Pattern.quote(commandAliases.translate("update", commandLocale)) + "$)", "/mba discord $1");
        // Must run after the admin and update rules, or those references would be turned into the
        // player settings path; the lookahead leaves longer words such as "/mbdiscordx" alone.
        output = output.replaceAll("/mbdiscord(?=[\\s&§.,;!?:]|$)", "/mb settings discord");
        output = output.replace("/mb settings discord", "/mb " + integratedSettingsWord(sender) + " discord");
        // /mba is rewritten before /mb. The /mb lookahead does not accept the letter "a", so it
        // never re-matches a /mba that is still present; quoteReplacement keeps any $ or \ in the
        // token literal.
        output = output.replaceAll("/mba(?=[\\s&§.,;!?:]|$)",
                Matcher.quoteReplacement(integratedRoot(sender, true)));
        output = output.replaceAll("/mb(?=[\\s&§.,;!?:]|$)",
                Matcher.quoteReplacement(integratedRoot(sender, false)));

        output = output.replace("{prefix}", getRawString(sender, "prefix", ""));
        // Null values become empty strings; keys without a matching {token} in the text change
        // nothing.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return MailTextFormatting.legacy(output);
    }

    public String[] normalizeCommandArguments(String[] args) {
        return commandAliases.normalize(args);
    }

    /**
     * Uses the sender's command locale, unlike the overload above.
     */
    public String[] normalizeCommandArguments(CommandSender sender, String[] args) {
        return commandAliases.normalize(args, getCommandLanguageCodeFor(sender));
    }

    public List<String> commandSuggestions(CommandSender sender, List<String> options, String[] args) {
        return commandAliases.suggestions(options, args, getCommandLanguageCodeFor(sender));
    }

    /**
     * An integrated request supplies its own command locale, which is normalized but not checked
     * for support. Otherwise the host's locale.command-syntax settings decide, with defaults "en"
     * and auto-detect true. Without a host, an empty configuration makes those defaults apply, and
     * non-player senders pass a null client locale.
     */
    public String getCommandLanguageCodeFor(CommandSender sender) {
        if (sender instanceof IntegratedActor.Identity actor) {
            return normalizeMinecraftLocale(actor.request().commandLocale());
        }
        Plugin host = plugin.getMailboxGuiPlugin();
        FileConfiguration config = host == null
                ? new YamlConfiguration()
                : host.getConfig();
        return CommandLocale.resolve(
                config.getString("locale.command-syntax.default", "en"),
                config.getBoolean("locale.command-syntax.auto-detect-player-locale", true),
                sender instanceof Player player ? player.getLocale() : null,
                Set.of(SUPPORTED_LANGUAGES));
    }

    private String currentRoot() {
        return startupRoots.root();
    }

    public <T> T withCommandRoot(String label, Supplier<T> action) {
        // A namespaced label such as "ns:MBDiscord" is reduced to "mbdiscord".
        String root = label.toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        if (namespace >= 0) {
            root = root.substring(namespace + 1);
        }
        // A non-English root runs as "mbdiscord" unless the registry exists and reports it
        // available.
        return startupRoots.withRoot(
                !startupRoots.isEnglishRoot(root)
                        && (rootRegistry == null || !rootRegistry.available(root))
                        ? "mbdiscord" : root,
                action);
    }

    /**
     * Reads the root at capture time, so the returned runnable later runs under that same root
     * even when called from another call stack.
     */
    public Runnable captureCommandRoot(Runnable action) {
        String root = currentRoot();
        return IntegratedActor.capture(() -> startupRoots.withRoot(root, () -> {
            action.run();
            return null;
        }));
    }

    /**
     * Reads only roots.<locale>.mbdiscord lists. A missing resource leaves the map empty, and a
     * parse error is logged with whatever entries were already added.
     */
    private void loadCommandRoots() {
        commandRoots.clear();
        try (InputStream stream = plugin.getResource("command-aliases.yml")) {
            if (stream == null) {
                return;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            ConfigurationSection roots = yaml.getConfigurationSection("roots");
            if (roots != null) {
                for (String locale : roots.getKeys(false)) {
                    List<String> values = roots.getStringList(locale + ".mbdiscord");
                    commandRoots.put(normalizeLanguageCode(locale), values);
                }
            }
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Cannot load command root aliases: " + exception.getMessage());
        }
    }

    /**
     * Does nothing while a registry already exists.
     */
    public void registerCommandRoots(PluginCommand command) {
        if (rootRegistry != null) {
            return;
        }
        try {
            // Fetches the server's command map and its knownCommands map through reflection,
            // because neither is exposed as a Bukkit API method.
            CommandMap map = (CommandMap) plugin.getServer().getClass().getMethod("getCommandMap")
                    .invoke(plugin.getServer());
            Class<?> type = map.getClass();
            Field field = null;
            // Walks up the command map's class hierarchy until a class declares knownCommands;
            // type becomes null if none does.
            while (type != null && field == null) {
                try {
                    field = type.getDeclaredField("knownCommands");
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
            if (field == null) {
                throw new NoSuchFieldException("knownCommands");
            }
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, org.bukkit.command.Command> knownCommands =
                    (Map<String, org.bukkit.command.Command>) field.get(map);
            rootRegistry = new LocalizedRootRegistry(map, knownCommands, plugin, command);
            rootRegistry.reload(startupRoots.aliases(), plugin.getLogger()::warning);
            // Asks the server to resend its command tree so clients see the new roots.
            syncCommandTree();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // A registry created before the failure is closed and dropped, leaving only the
            // English command.
            if (rootRegistry != null) {
                rootRegistry.close();
            }
            rootRegistry = null;
            plugin.getLogger().warning("Localized roots unavailable; English /mbdiscord remains usable: "
                    + exception.getMessage());
        }
    }

    public void unregisterCommandRoots() {
        if (rootRegistry != null) {
            rootRegistry.close();
            rootRegistry = null;
        }
    }

    private void syncCommandTree() {
        try {
            // A server without syncCommands is skipped silently; any other reflective failure is
            // logged, and registration still counts as done.
            plugin.getServer().getClass().getMethod("syncCommands").invoke(plugin.getServer());
        } catch (NoSuchMethodException ignored) {
            // Server has no syncCommands method; nothing to refresh.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("Could not refresh localized command tree: " + exception.getMessage());
        }
    }

    /**
     * Merges the base file and the premium file, in that order. Grammar lists are appended across
     * the two files; for language words and alias lists, the later file replaces matching keys. A
     * parse error in one file is logged and the other file is still read.
     */
    private void loadCommandAliases() {
        Map<String, Map<String, String>> languages = new HashMap<>();
        Map<String, List<String>> grammar = new HashMap<>();
        Map<String, Map<String, List<String>>> alternatives = new HashMap<>();
        for (String resource : List.of("command-aliases.yml", "premium/command-aliases.yml")) {
            try (InputStream stream = plugin.getResource(resource)) {
                if (stream == null) {
                    continue;
                }
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                ConfigurationSection rules = yaml.getConfigurationSection("grammar");
                if (rules != null) {
                    for (String path : rules.getKeys(false)) {
                        // Example: base grammar.x [a] and premium grammar.x [b] give [a, b].
                        List<String> words = new ArrayList<>(grammar.getOrDefault(path, List.of()));
                        words.addAll(rules.getStringList(path));
                        grammar.put(path, words);
                    }
                }
                for (String language : SUPPORTED_LANGUAGES) {
                    ConfigurationSection section = yaml.getConfigurationSection("languages." + language);
                    if (section != null) {
                        Map<String, String> words = languages.computeIfAbsent(language,
                                unused -> new HashMap<>());
                        for (String word : section.getKeys(false)) {
                            words.put(word, section.getString(word));
                        }
                        // aliases.<code> is read only when the same file also has a
                        // languages.<code> section.
                        ConfigurationSection accepted = yaml.getConfigurationSection("aliases." + language);
                        if (accepted != null) {
                            Map<String, List<String>> values = alternatives.computeIfAbsent(
                                    language, unused -> new HashMap<>());
                            for (String word : accepted.getKeys(false)) {
                                values.put(word, accepted.getStringList(word));
                            }
                        }
                    }
                }
            } catch (IOException | InvalidConfigurationException exception) {
                plugin.getLogger().warning("Cannot load command aliases: " + exception.getMessage());
            }
        }
        // Built even when both resources are missing, producing empty tables.
        commandAliases = new CommandAliases(languages, grammar, alternatives);
    }

    /**
     * Order: an integrated request's locale, then the player's client locale if enabled, then the
     * configured language, then the fallback, then "en". Each check can load or create the
     * language file as a side effect, and an unsupported request locale goes straight to "en".
     */
    public String getLanguageCodeFor(CommandSender sender) {
        if (sender instanceof IntegratedActor.Identity actor) {
            String language = normalizeMinecraftLocale(actor.request().locale());
            return isSupportedLanguage(language) && ensureLanguageLoaded(language)
                    ? language : "en";
        }
        if (sender instanceof Player player
                && (plugin.getConfigManager() != null && plugin.getConfigManager().isUseClientLocale())) {
            String localeLanguage = normalizeMinecraftLocale(player.getLocale());
            if (isSupportedLanguage(localeLanguage) && ensureLanguageLoaded(localeLanguage)) {
                return localeLanguage;
            }
        }

        // Without a config manager, the fallback is "en" and the configured code is the one cached
        // by reload().
        String fallbackLanguage = plugin.getConfigManager() == null
                ? "en"
                : normalizeLanguageCode(plugin.getConfigManager().getFallbackLanguageCode());
        String configured = plugin.getConfigManager() == null
                ? configuredLanguageCode
                : normalizeLanguageCode(plugin.getConfigManager().getLanguageCode());
        if (isSupportedLanguage(configured) && ensureLanguageLoaded(configured)) {
            return configured;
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
     * Never returns null. A language that cannot be loaded yields English, or an empty
     * configuration if English is also absent.
     */
    private FileConfiguration getLanguageConfig(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        if (!ensureLanguageLoaded(safeLanguage)) {
            ensureLanguageLoaded("en");
            return loadedLanguages.getOrDefault("en", new YamlConfiguration());
        }
        return loadedLanguages.getOrDefault(safeLanguage, loadedLanguages.getOrDefault("en", new YamlConfiguration()));
    }

    private boolean ensureLanguageLoaded(String languageCode) {
        String safeLanguage = normalizeLanguageCode(languageCode);
        // Cached languages, including ones whose file failed to parse, return true without
        // touching disk.
        if (loadedLanguages.containsKey(safeLanguage)) {
            return true;
        }

        String resourcePath = plugin.getEditionFeatures().getLocaleResourcePath("language", safeLanguage);
        // The bundled resource must exist even when a data-folder copy is present; no warning is
        // logged for a missing English file.
        if (plugin.getClass().getClassLoader().getResource(resourcePath) == null) {
            if (!"en".equals(safeLanguage)) {
                plugin.getLogger().warning("Language file " + resourcePath
                        + " was not found in the jar. Falling back to English.");
            }
            return false;
        }

        File languageFolder = new File(plugin.getDataFolder(), "language");
        // The data-folder file name depends only on the code, not on the edition's resource path.
        File languageFile = new File(languageFolder, "messages_" + safeLanguage + ".yml");
        // Read-only mode: an existing file gets missing keys from the bundled defaults in memory,
        // and if reading it fails, the bundled defaults alone are used.
        if (readOnly) {
            try {
                YamlConfiguration defaults = YamlConfigurationLoader.loadResource(plugin, resourcePath);
                if (defaults == null) {
                    return false;
                }
                if (languageFile.exists()) {
                    YamlConfiguration current = new YamlConfiguration();
                    current.load(languageFile);
                    AdditiveYamlMigration.addMissing(current, defaults);
                    loadedLanguages.put(safeLanguage, current);
                } else {
                    loadedLanguages.put(safeLanguage, defaults);
                }
                return true;
            } catch (IOException | InvalidConfigurationException exception) {
                plugin.getLogger().warning("Cannot read recovery locale; using bundled text ("
                        + exception.getClass().getSimpleName() + ").");
                try {
                    YamlConfiguration defaults = YamlConfigurationLoader.loadResource(plugin, resourcePath);
                    if (defaults == null) {
                        return false;
                    }
                    loadedLanguages.put(safeLanguage, defaults);
                    return true;
                } catch (IOException | InvalidConfigurationException ignored) {
                    return false;
                }
            }
        }
        // Writable mode seeds a missing file from the bundled resource with an atomic save; if
        // that fails, the language is reported as not loaded.
        if (!languageFile.exists()) {
            try {
                YamlConfiguration initial = YamlConfigurationLoader.loadResource(plugin, resourcePath);
                if (initial == null) {
                    return false;
                }
                AdditiveYamlMigration.saveAtomic(initial, languageFile.toPath());
            } catch (IOException | InvalidConfigurationException exception) {
                plugin.getLogger().warning("Cannot create locale file: " + exception.getMessage());
                return false;
            }
        }
        try {
            loadedLanguages.put(safeLanguage, YamlConfigurationLoader.loadFile(languageFile));
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to load language file "
                    + languageFile.getName() + ": " + exception.getMessage());
            // A parse failure caches an empty configuration and still returns true, so lookups in
            // that language miss and getRawString falls back to English.
            loadedLanguages.put(safeLanguage, new YamlConfiguration());
        }
        return true;
    }

    public void sendIntegratedHelp(CommandSender sender, boolean admin) {
        sendIntegratedHelp(sender, admin, "1");
    }

    public void sendIntegratedHelp(CommandSender sender, boolean admin, String requestedPage) {
        sendHelpPage(sender, admin, false, requestedPage);
    }

    public void sendGuide(CommandSender sender, String requestedPage) {
        sendHelpPage(sender, false, true, requestedPage);
    }

    /**
     * Page numbers as strings; a total of 3 gives ["1", "2", "3"], and a total of 0 gives an empty
     * list.
     */
    public List<String> helpPages(CommandSender sender, boolean admin, boolean guide) {
        return IntStream.rangeClosed(1, HelpPagination.total(helpLines(sender, admin, guide)))
                .mapToObj(String::valueOf).toList();
    }

    /**
     * Player help drops the first line of page-1 (the sublist starts at min(1, size), so an empty
     * source stays empty). The guide and admin page use their lines in full.
     */
    private List<String> helpLines(CommandSender sender, boolean admin, boolean guide) {
        String path = guide ? "discord-guide.lines"
                : "commands.help.page-" + (admin ? "2" : "1");
        List<String> source = getLanguageFor(sender).getStringList(path);
        if (source.isEmpty()) {
            source = getLanguageConfig("en").getStringList(path);
        }
        List<String> lines = new ArrayList<>();
        // The outer collector is saved and restored, so a nested call on the same thread does not
        // lose or leak into the outer list.
        List<String> previous = collectedHelp.get();
        collectedHelp.set(lines);
        try {
            if (!admin && !guide) {
                // Goes through send(), so the text is appended to the list as the first help line
                // instead of being messaged.
                send(sender, "discord-guide.help");
            }
            lines.addAll(guide ? source
                    : source.subList(Math.min(1, source.size()), source.size()));
            if (admin) {
                send(sender, "integrated-help.playercommands");
                // Anything this routes through send() on this thread also lands in the list.
                plugin.getEditionFeatures().sendAdditionalHelp(sender);
            }
        } finally {
            if (previous == null) {
                collectedHelp.remove();
            } else {
                collectedHelp.set(previous);
            }
        }
        return lines;
    }

    private void sendHelpPage(CommandSender sender, boolean admin, boolean guide,
                              String requestedPage) {
        List<String> lines = helpLines(sender, admin, guide);
        int total = HelpPagination.total(lines);
        int page = HelpPagination.page(requestedPage, total);
        // "command" becomes, for an English admin, "/mba discord", and for an English player, "/mb
        // settings discord".
        Map<String, String> values = Map.of(
                "version", plugin.getDescription().getVersion(),
                "page", String.valueOf(page), "total", String.valueOf(total),
                "help", commandAliases.translate(guide ? "guide" : "help",
                        getCommandLanguageCodeFor(sender)) + " <page>",
                "command", integratedRoot(sender, admin)
                        + (admin ? " discord" : " " + integratedSettingsWord(sender) + " discord"));
        send(sender, "integrated-help.line-top");
        sender.sendMessage(" ");
        // Header and title are formatted with the page values, then centred on the stripped text
        // length.
        sender.sendMessage(centerHelp(format(sender, getRawString(sender,
                "integrated-help.header", "MailboxGUI-DiscBridge v{version}"), values)));
        sender.sendMessage(centerHelp(format(sender, getRawString(sender,
                guide ? "discord-guide.title"
                        : "integrated-help.title-" + (admin ? "admin" : "player"),
                "Discord"), values)));
        sender.sendMessage(" ");
        for (String line : HelpPagination.slice(lines, page)) {
            // Each stock line is restyled first, then formatted with the page values.
            sender.sendMessage(format(sender, normalizeStockHelpLine(line), values));
        }
        sender.sendMessage(" ");
        send(sender, "integrated-help.footer", values);
        send(sender, "integrated-help.line-top");
    }

    private static String normalizeStockHelpLine(String text) {
        // "&e/mbdiscord link &7- Link account" becomes "&7  &f/mbdiscord link &8- &7Link account";
        // lines that do not match are returned unchanged.
        return STOCK_HELP_LINE.matcher(text)
                .replaceFirst("&7  &f$1 &8- &7$2");
    }

    private String centerHelp(String text) {
        String stripped = ChatColor.stripColor(text);
        // Centres within 38 visible characters: 20 visible characters get (38-20)/2 = 9 spaces,
        // and anything 38 or longer gets none.
        return " ".repeat(Math.max(0, (38 - (stripped == null
                ? text.length() : stripped.length())) / 2)) + text;
    }

    private String integratedRoot(CommandSender sender, boolean admin) {
        String canonical = admin ? "mba" : "mb";
        String language = getCommandLanguageCodeFor(sender);
        if (language.equals("en")) {
            return "/" + canonical;
        }
        // A language without a roots entry or token keeps the canonical root, e.g. "/mba".
        return "/" + integratedRoots.getOrDefault(language, Map.of())
                .getOrDefault(canonical, canonical);
    }

    private String integratedSettingsWord(CommandSender sender) {
        String language = getCommandLanguageCodeFor(sender);
        return language.equals("en") ? "settings"
                : integratedSettings.getOrDefault(language, "settings");
    }

    /**
     * Reads the host plugin's command-aliases.yml, not this plugin's own. Both maps are cleared
     * first, so with no host or no file, English roots and words apply.
     */
    private void loadIntegratedRoots() {
        integratedRoots.clear();
        integratedSettings.clear();
        Plugin host = plugin.getMailboxGuiPlugin();
        if (host == null) {
            return;
        }
        try (InputStream stream = host.getResource("command-aliases.yml")) {
            if (stream == null) {
                return;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            for (String language : SUPPORTED_LANGUAGES) {
                String word = yaml.getString("locales." + language + ".settings");
                if (word == null) {
                    word = yaml.getString("languages." + language + ".settings");
                }
                // locales.<code>.settings is preferred over languages.<code>.settings, and only
                // words of letters, digits, underscore or hyphen are accepted.
                if (word != null && word.matches("[\\p{L}\\p{N}_-]+")) {
                    integratedSettings.put(language, word);
                }
            }
            ConfigurationSection roots = yaml.getConfigurationSection("roots");
            if (roots == null) {
                return;
            }
            for (String language : roots.getKeys(false)) {
                Map<String, String> values = new HashMap<>();
                for (String canonical : List.of("mb", "mba")) {
                    List<String> tokens = roots.getStringList(language + "." + canonical);
                    if (tokens.isEmpty()) {
                        continue;
                    }
                    // Takes the second token when there are at least two, else the first: ["a"]
                    // gives "a", and ["a", "b", "c"] gives "b".
                    String token = tokens.get(Math.min(1, tokens.size() - 1));
                    if (token.matches("[\\p{L}\\p{N}_-]+")) {
                        values.put(canonical, token);
                    }
                }
                // Stored even when empty, which makes integratedRoot fall back to the canonical
                // roots for that language.
                integratedRoots.put(normalizeLanguageCode(language), values);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            // Maps may be partly filled here; missing entries resolve to English roots.
            plugin.getLogger().warning(
                    "Cannot load MailboxGUI command roots; using English roots.");
        }
    }

    public String getRawString(CommandSender sender, String path, String fallback) {
        FileConfiguration config = getLanguageFor(sender);
        String value = config.getString(path);
        if (value != null) {
            return value;
        }
        // The English lookup is skipped when the sender's language already is English, since it
        // would repeat the same miss.
        if (!"en".equals(getLanguageCodeFor(sender))) {
            value = getLanguageConfig("en").getString(path);
            if (value != null) {
                return value;
            }
        }
        return fallback;
    }

    private String normalizeMinecraftLocale(String locale) {
        // Blank input gives "", which isSupportedLanguage rejects.
        if (locale == null || locale.isBlank()) {
            return "";
        }
        String normalized = CommandAliases.normalizeLanguage(locale);
        if (normalized.equals("pt_br")) {
            return "pt_br";
        }
        // These regional codes are kept whole, because each one is listed separately in
        // SUPPORTED_LANGUAGES.
        if (normalized.equals("zh_cn") || normalized.equals("zh_hk") || normalized.equals("zh_tw")) {
            return normalized;
        }
        int underscoreIndex = normalized.indexOf('_');
        // Other codes lose their region at the first underscore, e.g. a normalized "de_at" becomes
        // "de"; an underscore at index 0 is left alone.
        if (underscoreIndex > 0) {
            return normalized.substring(0, underscoreIndex);
        }
        return normalized;
    }

    private String normalizeLanguageCode(String value) {
        // Unlike normalizeMinecraftLocale, blank or null input maps to "en" rather than "".
        if (value == null || value.trim().isEmpty()) {
            return "en";
        }
        return CommandAliases.normalizeLanguage(value);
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
