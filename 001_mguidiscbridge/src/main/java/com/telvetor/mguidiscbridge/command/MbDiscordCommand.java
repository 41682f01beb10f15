/*
 * Handles the bridge's /mbdc commands and their tab completion for Discord notification settings.
 * Commands arrive either straight from Bukkit through onCommand and onTabComplete, or from
 * MailboxGUI's integrated API through executeIntegrated and completeIntegrated. Both paths
 * normalize the arguments through the language manager and then meet in executeCommand or
 * completeCommand, where the first argument selects help, admin, update or a player subcommand.
 * Player subcommands read or change a PlayerPreference and call save after each change. Admin
 * subcommands report configuration, statistics and readiness, or start reloads, update checks and
 * test messages. Discord lookups and sends finish in callbacks wrapped by captureCallback.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.edition.DiscordRequirementsCheck;
import com.telvetor.mguidiscbridge.player.PlayerPreference;
import com.telvetor.mguidiscbridge.player.PlayerPreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles player and admin commands for controlling Discord notifications.
 */
public final class MbDiscordCommand implements CommandExecutor, TabCompleter {
    /**
     * Single plugin reference. Every manager, hook and service is fetched from it at the moment of
     * use; none is stored in this class.
     */
    private final MailboxGUIDiscBridgePlugin plugin;

    public MbDiscordCommand(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the whole dispatch inside withCommandRoot with the alias the sender typed, so language
     * lookups made during it see that root. executeCommand returns true on every path, so Bukkit
     * never prints the usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] arguments) {
        return plugin.getLanguageManager().withCommandRoot(label,
                () -> executeCommand(sender, arguments));
    }

    /**
     * Entry point for commands forwarded by MailboxGUI's Discord API. The checks run in a fixed
     * order, and each failure sends one message and returns true, so later checks never run. A
     * player request is refused from the console, without mailboxguidiscbridge.use, when player
     * commands are disabled or unavailable, or when it names admin or update. An admin request
     * needs mailboxguidiscbridge.admin and is then rewritten so that it reaches
     * handleAdminCommand.
     */
    public boolean executeIntegrated(CommandSender sender, MailboxDiscordApi.Request request) {
        // Normalized before any keyword comparison, so the equalsIgnoreCase checks below compare
        // against the normalized words rather than the raw forwarded text.
        String[] arguments = plugin.getLanguageManager().normalizeCommandArguments(
                sender, request.arguments().toArray(String[]::new));
        if (!request.admin()) {
            if (request.console()) {
                plugin.getLanguageManager().send(sender, "general.players-only");
                return true;
            }
            if (!sender.hasPermission("mailboxguidiscbridge.use")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }
            // The configured switch and the availability are checked separately, so the player
            // gets a distinct message for each case.
            if (!plugin.getConfigManager().isPlayerCommandsEnabled()) {
                plugin.getLanguageManager().send(sender, "integration.playercommands-disabled");
                return true;
            }
            if (!plugin.getConfigManager().isPlayerCommandsAvailable()) {
                plugin.getLanguageManager().send(sender, "integration.playercommands-unavailable");
                return true;
            }
            // Player requests may not reach the admin or update branches through this path, even
            // though those branches check permissions again themselves. The match ignores case.
            if (arguments.length > 0 && (arguments[0].equalsIgnoreCase("admin")
                    || arguments[0].equalsIgnoreCase("update"))) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }
        } else if (!sender.hasPermission("mailboxguidiscbridge.admin")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
            return true;
        } else if (arguments.length == 0 || arguments[0].equalsIgnoreCase("help")) {
            plugin.getLanguageManager().sendIntegratedHelp(sender, true,
                    arguments.length > 1 ? arguments[1] : "1");
            return true;
        } else if (!arguments[0].equalsIgnoreCase("update")) {
            arguments = adminArguments(arguments);
        }
        return executeCommand(sender, arguments);
    }

    /**
     * Completion counterpart of executeIntegrated. It returns an empty list when player commands
     * are unavailable for a player request, or when the sender lacks mailboxguidiscbridge.admin
     * for an admin request. Otherwise it applies the same admin prefixing before calling
     * completeCommand.
     */
    public List<String> completeIntegrated(CommandSender sender, MailboxDiscordApi.Request request) {
        if (!request.admin() && !plugin.getConfigManager().isPlayerCommandsAvailable()) return List.of();
        if (request.admin() && !sender.hasPermission("mailboxguidiscbridge.admin")) return List.of();
        String[] arguments = plugin.getLanguageManager().normalizeCommandArguments(
                sender, request.arguments().toArray(String[]::new));
        // An empty argument array becomes a single empty token. This way arguments[0] exists, and
        // the root level is completed with every root option.
        if (arguments.length == 0) arguments = new String[] {""};
        // Player requests get nothing once the first token is admin or update. The comparison here
        // is case-sensitive.
        if (!request.admin() && (arguments[0].equals("admin") || arguments[0].equals("update"))) return List.of();
        // For admin requests, [""] becomes ["admin",""], so completion offers the second-level
        // admin options.
        if (request.admin() && !arguments[0].equalsIgnoreCase("update")) arguments = adminArguments(arguments);
        return completeCommand(sender, arguments);
    }

    /**
     * Builds a new array one element longer than the input, with "admin" at index 0 and the input
     * shifted right by one; the input array is left as it was. Example: ["testdm","Name"] becomes
     * ["admin","testdm","Name"].
     */
    private String[] adminArguments(String[] arguments) {
        String[] translated = new String[arguments.length + 1];
        translated[0] = "admin";
        System.arraycopy(arguments, 0, translated, 1, arguments.length);
        return translated;
    }

    /**
     * Dispatcher shared by both entry paths. Help, admin and update are handled before the
     * player-only check, so console senders can reach them. Every other subcommand needs a Player
     * sender, available player commands and mailboxguidiscbridge.use, checked in that order.
     * "guide" skips the edition check, and all remaining subcommands need canEditPreferences to
     * return true. Every path returns true, including unknown subcommands.
     */
    private boolean executeCommand(CommandSender sender, String[] arguments) {
        // Arguments from executeIntegrated were normalized already and pass through normalization
        // a second time here. Bukkit input is normalized only here.
        arguments = plugin.getLanguageManager().normalizeCommandArguments(sender, arguments);
        if (arguments.length == 0 || arguments[0].equalsIgnoreCase("help")) {
            sendHelpMenu(sender, arguments);
            return true;
        }

        if (arguments[0].equalsIgnoreCase("admin")) {
            return handleAdminCommand(sender, arguments);
        }

        if (arguments[0].equalsIgnoreCase("update")) {
            return handleUpdateCommand(sender, arguments);
        }

        if (!(sender instanceof Player player)) {
            plugin.getLanguageManager().send(sender, "general.players-only");
            return true;
        }
        // Only availability is tested on this path, and a failure reuses the
        // integration.playercommands-disabled message key.
        if (!plugin.getConfigManager().isPlayerCommandsAvailable()) {
            plugin.getLanguageManager().send(player, "integration.playercommands-disabled");
            return true;
        }
        if (!player.hasPermission("mailboxguidiscbridge.use")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return true;
        }

        // Lower-cased with Locale.ROOT so the switch matches any letter case the same way,
        // whatever the JVM's default locale is.
        String subCommand = arguments[0].toLowerCase(Locale.ROOT);
        if (subCommand.equals("guide")) {
            // The guide page is passed on as typed, defaulting to "1" when no second argument is
            // given.
            plugin.getLanguageManager().sendGuide(player, arguments.length > 1 ? arguments[1] : "1");
            return true;
        }
        // A false result ends the command at this point with no further message from this method,
        // and still returns true.
        if (!plugin.getEditionFeatures().canEditPreferences(player)) return true;
        switch (subCommand) {
            case "status" -> handleStatus(player);
            case "enable" -> handleEnable(player);
            case "disable" -> handleDisable(player);
            case "online" -> handleOnline(player, arguments);
            case "language" -> handleDiscordMessageLanguage(player, arguments);
            case "ignore" -> handleIgnore(player, arguments);
            case "unignore" -> handleUnignore(player, arguments);
            case "ignorelist" -> handleIgnoreList(player);
            case "ignoreadmin" -> handleIgnoreAdmin(player, true);
            case "unignoreadmin" -> handleIgnoreAdmin(player, false);
            default -> plugin.getLanguageManager().send(player, "general.unknown-command");
        }
        return true;
    }

    /**
     * Sends the help menu.
     *
     * @param sender receiving command sender
     */
    private void sendHelpMenu(CommandSender sender, String[] arguments) {
        // Here arguments[0] is "help" or the array is empty, so the optional page is arguments[1]:
        // "/mbdc help 3" passes "3", and "/mbdc" passes "1".
        plugin.getLanguageManager().sendIntegratedHelp(sender, false,
                arguments.length > 1 ? arguments[1] : "1");
    }

    /**
     * Shows a summary of whether the plugin runs as a local bridge or a Network
     * Node relay.
     *
     * @param sender command caller
     */
    private void handleAdminMode(CommandSender sender) {
        Map<String, String> placeholders = new java.util.LinkedHashMap<>();
        placeholders.put("mode", plugin.getBridgeModeName());
        placeholders.put("mailboxgui", activeText(sender, plugin.isMailboxGuiAvailable()));
        placeholders.put("discordsrv", activeText(sender, plugin.isDiscordSrvAvailable()));

        // Both messages get the same three placeholders; only the message list key changes with
        // isNetworkNodeMode.
        if (plugin.isNetworkNodeMode()) {
            plugin.getLanguageManager().sendList(sender, "admin.mode.network-node", placeholders);
        } else {
            plugin.getLanguageManager().sendList(sender, "admin.mode.local", placeholders);
        }
    }

    /**
     * Handles the /mbdc update command.
     * - /mbdc update -> prepares an update and asks for confirmation.
     * - /mbdc update confirm -> confirms the prepared update.
     *
     * @param sender receiving command sender
     * @param arguments command arguments
     * @return true because Bukkit treats the method result as usage handling
     */
    private boolean handleUpdateCommand(CommandSender sender, String[] arguments) {
        // Checked here because update is a root subcommand outside handleAdminCommand.
        // mailboxguidiscbridge.admin alone does not grant it.
        if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
            return true;
        }
        // A missing update manager is reported instead of used. After that, only "confirm" as the
        // second word confirms; any other second word, or none, prepares an update again.
        if (plugin.getUpdateManager() == null) {
            plugin.getLanguageManager().send(sender, "update.manager-unavailable");
            return true;
        }
        if (arguments.length >= 2 && arguments[1].equalsIgnoreCase("confirm")) {
            plugin.getUpdateManager().confirmUpdate(sender);
        } else {
            plugin.getUpdateManager().prepareUpdate(sender);
        }
        return true;
    }

    /**
     * Shows the current preference state.
     *
     * @param player player requesting status
     */
    private void handleStatus(Player player) {
        // Fetched with getOrCreate and not saved here; only the handlers that change a preference
        // call save.
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        plugin.getLanguageManager().send(player, "status.header");

        if (preference.isNotificationsEnabled()) {
            plugin.getLanguageManager().send(player, "status.notifications-enabled");
        } else {
            plugin.getLanguageManager().send(player, "status.notifications-disabled");
        }

        if (preference.isOnlineDmsEnabled()) {
            plugin.getLanguageManager().send(player, "status.online-dms-enabled");
        } else {
            plugin.getLanguageManager().send(player, "status.online-dms-disabled");
        }

        if (preference.isIgnoreAdminMail()) {
            plugin.getLanguageManager().send(player, "status.admin-ignored");
        } else {
            plugin.getLanguageManager().send(player, "status.admin-not-ignored");
        }

        // The language shown is the effective code the template manager gives for this UUID,
        // converted to a display name. It is not the raw field of the preference.
        String languageCode = plugin.getDiscordMessageTemplateManager().getEffectiveLanguageCode(player.getUniqueId());
        // Uses the raw language.current text, with "&7{language}" as the fallback when the key is
        // missing. The {prefix} placeholder is stripped, and the result is formatted and sent with
        // player.sendMessage, so this status line carries no prefix content.
        String languageLine = plugin.getLanguageManager()
                .getRawString(player, "language.current", "&7{language}")
                .replace("{prefix}", "");
        player.sendMessage(plugin.getLanguageManager().format(player, languageLine,
                placeholders("language", plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode))));
    }

    /**
     * Enables individual DM notifications.
     * Before enabling it, the plugin checks whether the player has a linked Discord
     * account.
     *
     * @param player player running the command
     */
    private void handleEnable(Player player) {
        // If getDiscordId already returns an ID, notifications are enabled at once. Otherwise the
        // player is told a check is running, and an asynchronous lookup decides.
        String discordId = plugin.getDiscordSrvHook().getDiscordId(player.getUniqueId());

        if (discordId != null) {
            enableNotifications(player);
            return;
        }

        plugin.getLanguageManager().send(player, "discord.link-checking");

        plugin.getDiscordSrvHook().getDiscordIdAsync(player.getUniqueId(), captureCallback(refreshedDiscordId -> {
            // Checked again inside the callback because it runs later, and player commands can be
            // switched off in between, for example by "admin playercommands off".
            if (!plugin.getConfigManager().isPlayerCommandsAvailable()) {
                plugin.getLanguageManager().send(player, "integration.playercommands-disabled");
                return;
            }
            // A null ID after the asynchronous lookup means no linked account, and the preference
            // is left unchanged.
            if (refreshedDiscordId == null) {
                plugin.getLanguageManager().send(player, "discord.not-linked");
                return;
            }

            enableNotifications(player);
        }));
    }

    /**
     * Stores that the player wants individual Discord DMs.
     *
     * @param player player receiving the enabled message
     */
    private void enableNotifications(Player player) {
        // Shared by the immediate path and the asynchronous path of handleEnable, so the flag
        // change, the save and the confirmation are the same on both.
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        preference.setNotificationsEnabled(true);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "discord.enabled");
    }

    /**
     * Disables individual DM notifications.
     *
     * @param player player running the command
     */
    private void handleDisable(Player player) {
        // Disabling needs no Discord link check, unlike enabling.
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        preference.setNotificationsEnabled(false);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "discord.disabled");
    }

    /**
     * Shows or changes the player's Discord DM language.
     *
     * @param player  player running the command
     * @param arguments command arguments
     */
    private void handleDiscordMessageLanguage(Player player, String[] arguments) {
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        // With no value given, the player sees the current effective language, the usage line and
        // the supported list. One map carries both placeholders for the current and supported
        // messages.
        if (arguments.length < 2) {
            String languageCode = plugin.getDiscordMessageTemplateManager()
                    .getEffectiveLanguageCode(player.getUniqueId());
            Map<String, String> placeholders = placeholders(
                    "language", plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode),
                    "supported", String.join(", ", plugin.getDiscordMessageTemplateManager().getLanguageSuggestions())
            );
            plugin.getLanguageManager().send(player, "language.current", placeholders);
            plugin.getLanguageManager().send(player, "language.usage");
            plugin.getLanguageManager().send(player, "language.supported", placeholders);
            return;
        }

        // Every argument after the subcommand is joined with single spaces, so
        // ["language","a","b"] is resolved as "a b".
        String input = String.join(" ", java.util.Arrays.copyOfRange(arguments, 1, arguments.length));
        String languageCode = plugin.getDiscordMessageTemplateManager().resolveLanguageCode(input);

        // A null resolution leaves the stored code untouched. The raw input is echoed back
        // together with the supported suggestions.
        if (languageCode == null) {
            Map<String, String> placeholders = placeholders(
                    "input", input,
                    "supported", String.join(", ", plugin.getDiscordMessageTemplateManager().getLanguageSuggestions())
            );
            plugin.getLanguageManager().send(player, "language.unknown", placeholders);
            plugin.getLanguageManager().send(player, "language.supported", placeholders);
            return;
        }

        // The resolved code is stored, not the text the player typed.
        preference.setDiscordMessageLanguageCode(languageCode);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "language.set",
                placeholders("language", plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode)));
    }

    /**
     * Handles /mbdc online on, /mbdc online off, and /mbdc online toggle.
     *
     * @param player player running the command
     * @param arguments command arguments
     */
    private void handleOnline(Player player, String[] arguments) {
        // This permission applies on top of mailboxguidiscbridge.use, which executeCommand has
        // already checked.
        if (!player.hasPermission("mailboxguidiscbridge.online")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (arguments.length < 2) {
            plugin.getLanguageManager().send(player, "online.usage");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        // "on" and "off" set the flag directly, and "toggle" inverts it. For example, with the
        // flag true, toggle sets it to false and sends discord.online-disabled. Any other word
        // shows the usage and returns before save, so nothing is persisted.
        String mode = arguments[1].toLowerCase(Locale.ROOT);

        if (mode.equals("on")) {
            preference.setOnlineDmsEnabled(true);
            plugin.getLanguageManager().send(player, "discord.online-enabled");
        } else if (mode.equals("off")) {
            preference.setOnlineDmsEnabled(false);
            plugin.getLanguageManager().send(player, "discord.online-disabled");
        } else if (mode.equals("toggle")) {
            preference.setOnlineDmsEnabled(!preference.isOnlineDmsEnabled());
            if (preference.isOnlineDmsEnabled()) {
                plugin.getLanguageManager().send(player, "discord.online-enabled");
            } else {
                plugin.getLanguageManager().send(player, "discord.online-disabled");
            }
        } else {
            plugin.getLanguageManager().send(player, "online.usage");
            return;
        }

        // Reached only for the three accepted modes.
        plugin.getPlayerPreferenceManager().save();
    }

    /**
     * Adds a player to the current player's Discord DM ignore list.
     *
     * @param player player running the command
     * @param arguments command arguments
     */
    private void handleIgnore(Player player, String[] arguments) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (arguments.length < 2) {
            plugin.getLanguageManager().send(player, "ignore.usage-ignore");
            return;
        }

        // Looks up the typed name among known players. A match without a stored name counts as not
        // found, because the name is needed for the stored entry and the reply.
        PlayerPreferenceManager.KnownPlayer target = plugin.getPlayerPreferenceManager()
                .findKnownPlayerIdentity(arguments[1]);
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(player, "ignore.not-found", placeholders("player", arguments[1]));
            return;
        }

        // The self check compares UUIDs, not names.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.getLanguageManager().send(player, "ignore.cannot-ignore-self");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        // Stores both UUID and name; the stored name is what handleIgnoreList prints later.
        preference.ignorePlayer(target.getUniqueId(), target.getName());
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "ignore.added", placeholders("player", target.getName()));
    }

    /**
     * Removes a player from the current player's Discord DM ignore list.
     *
     * @param player player running the command
     * @param arguments command arguments
     */
    private void handleUnignore(Player player, String[] arguments) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (arguments.length < 2) {
            plugin.getLanguageManager().send(player, "ignore.usage-unignore");
            return;
        }

        PlayerPreferenceManager.KnownPlayer target = plugin.getPlayerPreferenceManager()
                .findKnownPlayerIdentity(arguments[1]);
        // Same lookup as handleIgnore, without a self check. The result of unignorePlayer is not
        // inspected, so ignore.removed is sent whenever the target is found.
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(player, "ignore.not-found", placeholders("player", arguments[1]));
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        preference.unignorePlayer(target.getUniqueId());
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "ignore.removed", placeholders("player", target.getName()));
    }

    /**
     * Shows the current player's Discord DM ignore list.
     *
     * @param player player running the command
     */
    private void handleIgnoreList(Player player) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        plugin.getLanguageManager().send(player, "ignore.list-header");

        // Each entry prints its stored name, in the iteration order of the map that
        // getIgnoredPlayers returns. The admin-mail state line follows in every case.
        if (preference.getIgnoredPlayers().isEmpty()) {
            plugin.getLanguageManager().send(player, "ignore.empty");
        } else {
            for (Map.Entry<UUID, String> entry : preference.getIgnoredPlayers().entrySet()) {
                plugin.getLanguageManager().send(player, "ignore.list-entry", placeholders("player", entry.getValue()));
            }
        }

        if (preference.isIgnoreAdminMail()) {
            plugin.getLanguageManager().send(player, "ignore.list-admin-ignored");
        } else {
            plugin.getLanguageManager().send(player, "ignore.list-admin-allowed");
        }
    }

    /**
     * Enables or disables ignoring admin mail.
     *
     * @param player player running the command
     * @param ignore true to enable ignoring admin mail
     */
    private void handleIgnoreAdmin(Player player, boolean ignore) {
        // ignoreadmin and unignoreadmin share this permission. The boolean passed from the switch
        // picks both the stored value and the message.
        if (!player.hasPermission("mailboxguidiscbridge.ignoreadmin")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        preference.setIgnoreAdminMail(ignore);
        plugin.getPlayerPreferenceManager().save();

        if (ignore) {
            plugin.getLanguageManager().send(player, "ignore.admin-enabled");
        } else {
            plugin.getLanguageManager().send(player, "ignore.admin-disabled");
        }
    }

    /**
     * Handles all /mbdc admin subcommands.
     * This keeps admin commands out of the normal player command logic.
     *
     * @param sender command sender
     * @param arguments command arguments
     * @return true because Bukkit treats the method result as usage handling
     */
    private boolean handleAdminCommand(CommandSender sender, String[] arguments) {
        // Help is checked first and needs only mailboxguidiscbridge.admin. The page is
        // arguments[2] because arguments[0] is "admin" and arguments[1] is "help".
        if (arguments.length >= 2 && arguments[1].equalsIgnoreCase("help")) {
            if (sender.hasPermission("mailboxguidiscbridge.admin")) {
                plugin.getLanguageManager().sendIntegratedHelp(sender, true,
                        arguments.length > 2 ? arguments[2] : "1");
            } else {
                plugin.getLanguageManager().send(sender, "general.no-permission");
            }
            return true;
        }

        // Needs both mailboxguidiscbridge.admin and mailboxguidiscbridge.admin.playercommands. It
        // also needs exactly three arguments ending in on or off, in any case, so "admin
        // playercommands on x" gets the usage message.
        if (arguments.length >= 2 && arguments[1].equalsIgnoreCase("playercommands")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin")
                    || !sender.hasPermission("mailboxguidiscbridge.admin.playercommands")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }
            if (arguments.length != 3 || !List.of("on", "off").contains(arguments[2].toLowerCase(Locale.ROOT))) {
                plugin.getLanguageManager().send(sender, "integration.playercommands-usage");
                return true;
            }
            boolean enabled = arguments[2].equalsIgnoreCase("on");
            // Switching on requires DiscordSRV to be connected and linking to be available right
            // now. Switching off is always allowed.
            if (enabled && (!plugin.getDiscordSrvHook().isConnected()
                    || !plugin.getDiscordSrvHook().isLinkingAvailable())) {
                plugin.getLanguageManager().send(sender, "integration.playercommands-unavailable");
                return true;
            }
            // Any exception from setPlayerCommandsEnabled is reported as a save failure instead of
            // reaching Bukkit. On success, the reply uses the localized enabled or disabled word.
            try {
                plugin.getConfigManager().setPlayerCommandsEnabled(enabled);
                plugin.getLanguageManager().send(sender, "integration.playercommands-set",
                        placeholders("state", enabledText(sender, enabled)));
            } catch (Exception exception) {
                plugin.getLanguageManager().send(sender, "integration.playercommands-save-failed");
            }
            return true;
        }

        // The edition features get the full argument array before the general
        // mailboxguidiscbridge.admin check below. A true result ends processing, and false falls
        // through.
        if (plugin.getEditionFeatures().handleAdminCommand(sender, arguments)) return true;
        if (!sender.hasPermission("mailboxguidiscbridge.admin")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
            return true;
        }

        // A bare "admin" (length 1) shows status, the same as "admin status". This test also
        // ensures arguments[1] exists for every later branch.
        if (arguments.length < 2 || arguments[1].equalsIgnoreCase("status")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.status")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            // LinkedHashMap keeps the placeholders in insertion order. The map feeds the
            // admin.status message list.
            Map<String, String> placeholders = new java.util.LinkedHashMap<>();
            placeholders.put("mailboxgui", activeText(sender, plugin.isMailboxGuiAvailable()));
            placeholders.put("discordsrv", activeText(sender, plugin.isDiscordSrvAvailable()));
            placeholders.put("mode", plugin.getBridgeModeName());
            placeholders.put("language", plugin.getConfigManager().getLanguageCode());
            placeholders.put("client_locale", enabledText(sender, plugin.getConfigManager().isUseClientLocale()));
            placeholders.put("fallback_language", plugin.getConfigManager().getFallbackLanguageCode());
            placeholders.put("updates", enabledText(sender, plugin.getConfigManager().isUpdatesEnabled()));
            placeholders.put("update_channel", plugin.getConfigManager().getUpdateChannel());
            placeholders.put("direct_messages", enabledText(sender, plugin.getConfigManager().isDirectMessagesEnabled()));
            placeholders.put("mass_channel", massChannelText(sender));
            placeholders.put("mention_everyone", enabledText(sender, plugin.getConfigManager().isMentionEveryone()));
            placeholders.put("mass_dms", enabledText(sender, plugin.getConfigManager().isAdminMassDirectMessagesEnabled()));
            placeholders.put("mass_dm_limit", String.valueOf(plugin.getConfigManager().getAdminMassDirectMessagesMaxEligibleRecipients()));
            placeholders.put("mass_dm_behavior", plugin.getConfigManager().getAdminMassDirectMessagesOverLimitBehavior());
            placeholders.put("mass_dm_queue", enabledText(sender, plugin.getConfigManager().isAdminMassDirectMessageQueueEnabled()));
            // A null queue manager reports 0 queued jobs instead of failing; the dedupe count
            // below does the same.
            placeholders.put("queued_mass_dms", String.valueOf(plugin.getAdminMassDirectMessageQueueManager() == null
                    ? 0
                    : plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount()));
            placeholders.put("duplicate_protection", enabledText(sender, plugin.getConfigManager().isDuplicateProtectionEnabled()));
            placeholders.put("dedupe_minutes", String.valueOf(plugin.getConfigManager().getDuplicateProtectionRememberMinutes()));
            placeholders.put("dedupe_events", String.valueOf(plugin.getDeliveryEventDedupeManager() == null
                    ? 0
                    : plugin.getDeliveryEventDedupeManager().getTrackedEventCount()));
            placeholders.put("player_count", String.valueOf(plugin.getPlayerPreferenceManager().getLoadedPreferenceCount()));
            placeholders.put("individual_delivered", String.valueOf(plugin.getNotificationStatsManager().getIndividualDelivered()));
            placeholders.put("individual_skipped", String.valueOf(plugin.getNotificationStatsManager().getIndividualSkipped()));
            placeholders.put("individual_failed", String.valueOf(plugin.getNotificationStatsManager().getIndividualFailed()));
            placeholders.put("mass_delivered", String.valueOf(plugin.getNotificationStatsManager().getMassDelivered()));
            placeholders.put("mass_skipped", String.valueOf(plugin.getNotificationStatsManager().getMassSkipped()));
            placeholders.put("mass_failed", String.valueOf(plugin.getNotificationStatsManager().getMassFailed()));
            plugin.getLanguageManager().sendList(sender, "admin.status", placeholders);
            // A second message reports readiness: connection, linking and the
            // isPlayerCommandsAvailable result that gates player commands.
            Map<String, String> readiness = new java.util.LinkedHashMap<>();
            readiness.put("connected", enabledText(sender, plugin.getDiscordSrvHook().isConnected()));
            readiness.put("linking", enabledText(sender, plugin.getDiscordSrvHook().isLinkingAvailable()));
            readiness.put("playercommands", enabledText(sender, plugin.getConfigManager().isPlayerCommandsAvailable()));
            plugin.getLanguageManager().send(sender, "integrated-help.status", readiness);
            // The requirements line appears only when a compatibility result exists. It shows the
            // installed plugin version and the integration protocol constant beside the minimum
            // version and the protocol range in that result.
            DiscordRequirementsCheck.Result compatibility = plugin.getDiscordCompatibility();
            if (compatibility != null) {
                plugin.getLanguageManager().send(sender, "compatibility.status-requirements", Map.of(
                        "installed", plugin.getDescription().getVersion(),
                        "minimum", compatibility.minimumVersion(),
                        "protocol", String.valueOf(DiscordRequirementsCheck.INTEGRATION_PROTOCOL),
                        "min_protocol", String.valueOf(compatibility.minimumProtocol()),
                        "max_protocol", String.valueOf(compatibility.maximumProtocol())));
            }
            return true;
        }

        if (arguments[1].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.reload")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            // The completion message is sent only if the plugin still reports enabled after
            // reloadBridge returns. A reload that disables the plugin gets no reply from this
            // handler.
            plugin.reloadBridge();

            if (plugin.isEnabled()) {
                plugin.getLanguageManager().send(sender, "general.reload-complete");
            }

            return true;
        }

        if (arguments[1].equalsIgnoreCase("mode")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.mode")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminMode(sender);
            return true;
        }

        if (arguments[1].equalsIgnoreCase("updatecheck")) {
            // Either the updatecheck permission or the update permission is enough.
            if (!sender.hasPermission("mailboxguidiscbridge.admin.updatecheck")
                    && !sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }
            if (plugin.getUpdateManager() == null) {
                plugin.getLanguageManager().send(sender, "update.manager-unavailable");
                return true;
            }

            plugin.getUpdateManager().checkManually(sender);
            return true;
        }

        // testdm and testchannel share mailboxguidiscbridge.admin.test.
        if (arguments[1].equalsIgnoreCase("testdm")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.test")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminTestDm(sender, arguments);
            return true;
        }

        if (arguments[1].equalsIgnoreCase("testchannel")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.test")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminTestChannel(sender);
            return true;
        }

        // Any other second word reaches this point, including words that edition features
        // declined.
        plugin.getLanguageManager().send(sender, "general.unknown-command");
        return true;
    }

    /**
     * Sends a test DM to a linked player.
     *
     * @param sender command sender
     * @param arguments command arguments
     */
    private void handleAdminTestDm(CommandSender sender, String[] arguments) {
        // The arguments have the form ["admin","testdm",name]; fewer than three means no name was
        // given.
        if (arguments.length < 3) {
            plugin.getLanguageManager().send(sender, "admin.test-dm-usage");
            return;
        }

        PlayerPreferenceManager.KnownPlayer target = plugin.getPlayerPreferenceManager()
                .findKnownPlayerIdentity(arguments[2]);
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(sender, "ignore.not-found", placeholders("player", arguments[2]));
            return;
        }

        // Only the immediate getDiscordId lookup is tried here, with no asynchronous retry. A null
        // result is reported as not linked.
        String discordId = plugin.getDiscordSrvHook().getDiscordId(target.getUniqueId());

        if (discordId == null) {
            plugin.getLanguageManager().send(sender, "admin.test-dm-not-linked", placeholders("player", target.getName()));
            return;
        }

        // Fixed English text, not read from language files; only the configured server name is
        // inserted.
        List<String> message = List.of(
                "📬 MailboxGUI-DiscBridge test DM",
                "This is a test Discord DM from " + plugin.getConfigManager().getServerName() + ".",
                "If you received this, DiscordSRV direct messages are working."
        );

        // Success or failure comes back through captureCallback, and the reply names the target's
        // stored name.
        plugin.getDiscordMessageService().sendDirectMessage(discordId, message, captureCallback(success -> {
            if (success) {
                plugin.getLanguageManager().send(sender, "admin.test-dm-sent",
                        placeholders("player", target.getName()));
            } else {
                plugin.getLanguageManager().send(sender, "admin.test-dm-failed",
                        placeholders("player", target.getName()));
            }
        }));
    }

    /**
     * Sends a test message to the admin mass-mail Discord channel.
     *
     * @param sender command sender
     */
    private void handleAdminTestChannel(CommandSender sender) {
        // Same two checks, in the same order, as massChannelText: the channel feature must be
        // enabled, then a channel ID must be present.
        if (!plugin.getConfigManager().isAdminMassMailChannelEnabled()) {
            plugin.getLanguageManager().send(sender, "admin.test-channel-disabled");
            return;
        }

        if (!plugin.getConfigManager().hasAdminMassMailChannelId()) {
            plugin.getLanguageManager().send(sender, "admin.test-channel-missing");
            return;
        }

        // "@everyone" is inserted only when mention-everyone is on; otherwise {mention} is
        // replaced with an empty string.
        String mention = plugin.getConfigManager().isMentionEveryone() ? "@everyone" : "";
        List<String> template = plugin.getDiscordMessageTemplateManager()
                .getDefaultMessageTemplate("admin-mass-mail-channel");
        List<String> message = new ArrayList<>();
        // The default admin-mass-mail-channel template is filled line by line. Server and sender
        // are real values; recipient, price, amount and recipient_count become empty because no
        // mail stands behind a test.
        for (String line : template) {
            message.add(line
                    .replace("{mention}", mention)
                    .replace("{server}", plugin.getConfigManager().getServerName())
                    .replace("{sender}", sender.getName())
                    .replace("{recipient}", "")
                    .replace("{price}", "")
                    .replace("{amount}", "")
                    .replace("{recipient_count}", ""));
        }

        plugin.getDiscordMessageService().sendChannelMessage(
                plugin.getConfigManager().getAdminMassMailChannelId(),
                message,
                captureCallback(success -> {
                    if (success) plugin.getLanguageManager().send(sender, "admin.test-channel-sent");
                    else plugin.getLanguageManager().send(sender, "admin.test-channel-failed");
                }));
    }

    /**
     * Maps the flag to the words active or inactive and lets stateText localize them.
     */
    private String activeText(CommandSender sender, boolean active) {
        return stateText(sender, active ? "active" : "inactive");
    }

    /**
     * Maps the flag to the words enabled or disabled and lets stateText localize them.
     */
    private String enabledText(CommandSender sender, boolean enabled) {
        return stateText(sender, enabled ? "enabled" : "disabled");
    }

    /**
     * Three states, checked in order: disabled when the feature is off, channel-missing when no ID
     * is configured, and configured otherwise.
     */
    private String massChannelText(CommandSender sender) {
        if (!plugin.getConfigManager().isAdminMassMailChannelEnabled()) {
            return stateText(sender, "disabled");
        }
        if (!plugin.getConfigManager().hasAdminMassMailChannelId()) {
            return stateText(sender, "channel-missing");
        }
        return stateText(sender, "configured");
    }

    /**
     * Looks up "general.state-" + state, with the bare word as fallback. For example,
     * enabledText(sender, false) reads "general.state-disabled" and falls back to "disabled".
     */
    private String stateText(CommandSender sender, String state) {
        return plugin.getLanguageManager().getRawString(
                sender, "general.state-" + state, state);
    }

    /**
     * Returns a new mutable LinkedHashMap on each call, so the two-pair overload can add to it and
     * a caller can pass one map to several sends.
     */
    private Map<String, String> placeholders(String key, String value) {
        Map<String, String> placeholders = new java.util.LinkedHashMap<>();
        placeholders.put(key, value);
        return placeholders;
    }

    private Map<String, String> placeholders(
            String firstKey, String firstValue,
            String secondKey, String secondValue) {
        Map<String, String> placeholders = placeholders(firstKey, firstValue);
        placeholders.put(secondKey, secondValue);
        return placeholders;
    }

    /**
     * Wraps an asynchronous callback so that it runs through captureCommandRoot. The command root
     * in effect when the wrapper is built, inside withCommandRoot, is used when the result arrives
     * later.
     */
    private <T> java.util.function.Consumer<T> captureCallback(
            java.util.function.Consumer<T> callback) {
        // Holds the delivered result for the captured runnable, which takes no argument. The value
        // is set just before run is called on the same thread.
        java.util.concurrent.atomic.AtomicReference<T> value = new java.util.concurrent.atomic.AtomicReference<>();
        // captureCommandRoot is called now, while the command is still being handled. The runnable
        // reads value only when it runs.
        Runnable captured = plugin.getLanguageManager()
                .captureCommandRoot(() -> callback.accept(value.get()));
        // Each invocation overwrites the stored value and then runs the callback, so the callback
        // sees the result it was just given.
        return result -> {
            value.set(result);
            captured.run();
        };
    }

    /**
     * Same withCommandRoot wrapping as onCommand, keyed by the alias being completed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        return plugin.getLanguageManager().withCommandRoot(alias,
                () -> completeCommand(sender, arguments));
    }

    /**
     * Completes on normalized arguments but filters by the raw last token. The last normalized
     * token is blanked, so completeCanonical returns every option for that position, and
     * commandSuggestions then adjusts that list. For example, with "/mbdc onl" the canonical array
     * is [""], all root options are gathered, and the final filter keeps the entries starting with
     * "onl".
     */
    private List<String> completeCommand(CommandSender sender, String[] arguments) {
        if (arguments.length == 0) return Collections.emptyList();
        String currentToken = arguments[arguments.length - 1];
        String[] canonical = plugin.getLanguageManager().normalizeCommandArguments(sender, arguments);
        // Relies on normalization leaving at least one element, since the last index is written.
        canonical[canonical.length - 1] = "";
        List<String> baseSuggestions = completeCanonical(sender, canonical);
        return filter(plugin.getLanguageManager().commandSuggestions(
                sender, baseSuggestions, canonical), currentToken);
    }

    private List<String> completeCanonical(CommandSender sender, String[] arguments) {
        if (arguments.length == 1) {
            // Player subcommands are offered only to Player senders while player commands are
            // available. Permissions are tested through sender::hasPermission, and edition admin
            // commands are added.
            List<String> options = CommandTabPolicy.root(sender instanceof Player
                            && plugin.getConfigManager().isPlayerCommandsAvailable(), sender::hasPermission,
                    plugin.getEditionFeatures().getAdminCommands(sender));
            // Integrated non-admin requests never see admin or update, matching the refusals in
            // completeIntegrated and executeIntegrated.
            if (sender instanceof IntegratedActor.Identity identity && !identity.request().admin()) {
                options = options.stream()
                        .filter(word -> !word.equals("admin") && !word.equals("update"))
                        .toList();
            }
            return filter(options, arguments[0]);
        }
        // Help and guide take a page number. The third helpPages argument is true only for guide.
        if (arguments.length == 2 && (arguments[0].equalsIgnoreCase("help")
                || arguments[0].equalsIgnoreCase("guide"))) {
            return plugin.getLanguageManager().helpPages(sender, false,
                    arguments[0].equalsIgnoreCase("guide"));
        }
        // Admin help pages are offered only with mailboxguidiscbridge.admin.
        if (arguments.length == 3 && arguments[0].equalsIgnoreCase("admin")
                && arguments[1].equalsIgnoreCase("help")) {
            return sender.hasPermission("mailboxguidiscbridge.admin")
                    ? plugin.getLanguageManager().helpPages(sender, true, false) : List.of();
        }
        // CommandTabPolicy decides, per subcommand, whether a Player with the needed permission
        // may see these values.
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("online")) {
            if (!CommandTabPolicy.playerCommand("online", sender instanceof Player,
                    sender::hasPermission)) return List.of();
            return filter(List.of("on", "off", "toggle"), arguments[1]);
        }
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("language")) {
            if (!CommandTabPolicy.playerCommand("language", sender instanceof Player,
                    sender::hasPermission)) return List.of();
            return filter(plugin.getDiscordMessageTemplateManager().getLanguageSuggestions(), arguments[1]);
        }
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("update")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) return List.of();
            return filter(List.of("confirm"), arguments[1]);
        }
        // Second-level admin words come from CommandTabPolicy.admin, which is given the permission
        // test and the edition's admin command names.
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("admin")) {
            List<String> adminOptions = CommandTabPolicy.admin(sender::hasPermission,
                    plugin.getEditionFeatures().getAdminCommands(sender));
            return filter(adminOptions, arguments[1]);
        }
        if (arguments.length == 3 && arguments[0].equalsIgnoreCase("admin")
                && arguments[1].equalsIgnoreCase("playercommands")) {
            return sender.hasPermission("mailboxguidiscbridge.admin.playercommands")
                    ? filter(List.of("on", "off"), arguments[2]) : List.of();
        }
        // Deeper admin positions ask the edition features first, and a non-empty answer is
        // filtered against the last token. Otherwise senders without admin get nothing, and admins
        // fall through to the testdm check below.
        if (arguments.length >= 3 && arguments[0].equalsIgnoreCase("admin")) {
            List<String> editionOptions = plugin.getEditionFeatures().completeAdminCommand(sender, arguments);
            if (!editionOptions.isEmpty()) {
                return filter(editionOptions, arguments[arguments.length - 1]);
            }
            if (!sender.hasPermission("mailboxguidiscbridge.admin")) return List.of();
        }
        // Known player names are suggested for ignore and unignore, gated by the lower-cased
        // subcommand name.
        if (arguments.length == 2 && (arguments[0].equalsIgnoreCase("ignore") || arguments[0].equalsIgnoreCase("unignore"))) {
            if (!CommandTabPolicy.playerCommand(arguments[0].toLowerCase(Locale.ROOT),
                    sender instanceof Player, sender::hasPermission)) return List.of();
            return filter(plugin.getPlayerPreferenceManager().getKnownPlayerNames(), arguments[1]);
        }
        if (arguments.length == 3 && arguments[0].equalsIgnoreCase("admin") && arguments[1].equalsIgnoreCase("testdm")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.test")) return List.of();
            return filter(plugin.getPlayerPreferenceManager().getKnownPlayerNames(), arguments[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps the order and the original case of the options. An
     * empty input keeps every option. For example, ["on","off","toggle"] with input "O" gives
     * ["on","off"].
     */
    private List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }
}
