/*
 * Routes the plugin's player and admin command into handlers that read and change stored
 * per-player notification preferences, report bridge and config state, run update and credential
 * actions, and send test messages through the Discord message service. onCommand picks a handler
 * by the first argument and gates each one by permission. Player handlers follow one pattern:
 * fetch or create the caller's PlayerPreference, change it, call save() on the preference manager,
 * then send a language key. onTabComplete mirrors the same tree, so a subcommand added to
 * onCommand needs a matching suggestion and permission check there.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.player.PlayerPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Stateless apart from the plugin reference, so one instance can serve as both executor and tab
 * completer for the command. Every onCommand path returns true, so the server never falls back to
 * its own usage message.
 */
public final class MbDiscordCommand implements CommandExecutor, TabCompleter {

    /**
     * Accepts the literal prefix MGUI- followed by two groups of exactly four ASCII letters or
     * digits joined by a hyphen. For example, MGUI-AB12-cd34 matches, while MGUI-AB1-cd34 (three
     * characters) and mgui-AB12-cd34 (lower-case prefix) do not. The anchors reject any text
     * before or after the code.
     */
    private static final java.util.regex.Pattern SPIGOT_LINK_CODE_PATTERN =
            java.util.regex.Pattern.compile("^MGUI-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$");

    /**
     * Single access point to every manager the handlers use: language, preferences, config,
     * templates, Discord hooks, updates and stats.
     */
    private final MailboxGUIDiscBridgePlugin plugin;

    public MbDiscordCommand(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * help, admin and update are checked before the Player check, so the console can run them.
     * Every other subcommand needs a Player holding mailboxguidiscbridge.use. Matching is
     * case-insensitive: equalsIgnoreCase is used for the early branches, and the switch value is
     * lower-cased with Locale.ROOT so the result does not depend on the server's locale.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments at all shows help page 1, because parseHelpPage returns 1 when args has
        // fewer than two entries.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(sender, args);
            return true;
        }
        if (args[0].equalsIgnoreCase("admin")) {
            return handleAdminCommand(sender, args);
        }
        if (args[0].equalsIgnoreCase("update")) {
            return handleUpdateCommand(sender, args);
        }

        // Everything below reads or writes a preference keyed by the sender's UUID, so non-player
        // senders are refused here.
        if (!(sender instanceof Player player)) {
            plugin.getLanguageManager().send(sender, "general.players-only");
            return true;
        }

        if (!player.hasPermission("mailboxguidiscbridge.use")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return true;
        }

        // Locale.ROOT keeps lower-casing stable on locales with special rules, such as the Turkish
        // dotted and dotless i, so "IGNORE" still matches "ignore".
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        switch (subCommand) {
            case "status" -> {
                handleStatus(player);
                return true;
            }
            case "enable" -> {
                handleEnable(player);
                return true;
            }
            case "disable" -> {
                handleDisable(player);
                return true;
            }
            case "online" -> {
                handleOnline(player, args);
                return true;
            }
            case "language" -> {
                handleDiscordMessageLanguage(player, args);
                return true;
            }
            case "ignore" -> {
                handleIgnore(player, args);
                return true;
            }
            case "unignore" -> {
                handleUnignore(player, args);
                return true;
            }
            case "ignorelist" -> {
                handleIgnoreList(player);
                return true;
            }
            case "ignoreadmin" -> {
                handleIgnoreAdmin(player, true);
                return true;
            }
            case "unignoreadmin" -> {
                handleIgnoreAdmin(player, false);
                return true;
            }
            // Any unmatched subcommand, including admin-only words typed by a player, ends here
            // with the unknown-command message.
            default -> {
                plugin.getLanguageManager().send(player, "general.unknown-command");
                return true;
            }
        }
    }

    /**
     * Each page's lines come from the language key commands.help.page-N, so totalPages must equal
     * the number of page keys in the language files and the "1" and "2" suggestions in
     * onTabComplete.
     */
    private void sendHelpMenu(CommandSender sender, String[] args) {
        int totalPages = 2;
        int page = parseHelpPage(args, totalPages);

        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("page", String.valueOf(page));
        placeholders.put("total", String.valueOf(totalPages));

        // The page body is sent as a list, then the footer as a single message; both receive the
        // same page and total placeholders.
        plugin.getLanguageManager().sendList(sender, "commands.help.page-" + page, placeholders);
        plugin.getLanguageManager().send(sender, "commands.help.footer", placeholders);
    }

    /**
     * Clamps the requested page into 1..totalPages. With totalPages 2: "5" becomes min(max(1,5),2)
     * = 2, "-3" becomes 1, and "abc" throws NumberFormatException and falls back to 1.
     */
    private int parseHelpPage(String[] args, int totalPages) {
        if (args == null || args.length < 2) {
            return 1;
        }

        try {
            int page = Integer.parseInt(args[1]);
            return Math.min(Math.max(1, page), totalPages);
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Sends the current bridge mode and dependency availability to admins.
     */
    private void handleAdminMode(CommandSender sender) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("mode", plugin.getBridgeModeName());
        placeholders.put("mailboxgui", activeText(plugin.isMailboxGuiAvailable()));
        placeholders.put("discordsrv", activeText(plugin.isDiscordSrvAvailable()));

        if (plugin.isNetworkNodeMode()) {
            plugin.getLanguageManager().sendList(sender, "admin.mode.network-node", placeholders);
        } else {
            plugin.getLanguageManager().sendList(sender, "admin.mode.local", placeholders);
        }
    }

    /**
     * Reached before the players-only check, so console can run it. A second argument "confirm"
     * (any case) applies the update; anything else, or no second argument, calls prepareUpdate.
     * This is a two-step flow whose state is held inside the update manager.
     */
    private boolean handleUpdateCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
            return true;
        }

        // getUpdateManager() can return null, so it is checked before either call.
        if (plugin.getUpdateManager() == null) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate manager is not available.");
            return true;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            plugin.getUpdateManager().confirmUpdate(sender);
            return true;
        }

        plugin.getUpdateManager().prepareUpdate(sender);
        return true;
    }

    /**
     * Shows three preference flags, each as a separate enabled or disabled key, then the effective
     * Discord message language. The language comes from the template manager by UUID, not read
     * from the preference directly, so it can reflect a default when the player never set one.
     */
    private void handleStatus(Player player) {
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

        String languageCode = plugin.getDiscordMessageTemplateManager()
                .getEffectiveLanguageCode(player.getUniqueId());
        plugin.getLanguageManager().send(player, "language.current", placeholders(
                "language",
                plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode)
        ));
    }

    /**
     * Notifications are only switched on once DiscordSRV reports a linked Discord ID. If the first
     * synchronous lookup finds nothing, the player sees a "checking" message and a second, async
     * lookup runs later. This covers a link that has only just been made.
     */
    private void handleEnable(Player player) {
        String discordId = plugin.getDiscordSrvHook().getDiscordId(player.getUniqueId());

        if (discordId != null) {
            enableNotifications(player);
            return;
        }

        // No link found yet: check again after a short delay before showing the not-linked message.
        plugin.getLanguageManager().send(player, "discord.link-checking");

        // Runs 40 server ticks later, nominally two seconds at the standard 20 ticks per second.
        // The captured Player object is not reused; the player is looked up again by UUID and the
        // task quits if they have gone offline.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player onlinePlayer = Bukkit.getPlayer(player.getUniqueId());
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                return;
            }

            // The player is looked up again inside the callback because they can log out between
            // scheduling the async request and receiving its result.
            plugin.getDiscordSrvHook().getDiscordIdAsync(onlinePlayer.getUniqueId(), refreshedDiscordId -> {
                Player refreshedPlayer = Bukkit.getPlayer(player.getUniqueId());
                if (refreshedPlayer == null || !refreshedPlayer.isOnline()) {
                    return;
                }

                // A null ID after the retry is taken as not linked; notifications stay unchanged
                // and nothing is saved.
                if (refreshedDiscordId == null) {
                    plugin.getLanguageManager().send(refreshedPlayer, "discord.not-linked");
                    return;
                }

                enableNotifications(refreshedPlayer);
            });
        }, 40L);
    }

    /**
     * Shared by the immediate and delayed paths of handleEnable. It sets the flag, persists
     * through save(), then confirms.
     */
    private void enableNotifications(Player player) {
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        preference.setNotificationsEnabled(true);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "discord.enabled");
    }

    /**
     * Unlike enabling, disabling needs no Discord link and takes effect at once.
     */
    private void handleDisable(Player player) {
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        preference.setNotificationsEnabled(false);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "discord.disabled");
    }

    /**
     * With no argument, it shows the current language, usage and the supported list. With an
     * argument, it resolves the text and saves the result only when the text is recognised. The
     * preference is fetched up front, even on paths that end up changing nothing.
     */
    private void handleDiscordMessageLanguage(Player player, String[] args) {
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        if (args.length < 2) {
            String languageCode = plugin.getDiscordMessageTemplateManager()
                    .getEffectiveLanguageCode(player.getUniqueId());
            // A single map carries both language and supported, so the current and supported
            // messages can share it.
            Map<String, String> placeholders = placeholders(
                    "language",
                    plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode),
                    "supported",
                    String.join(", ", plugin.getDiscordMessageTemplateManager().getLanguageSuggestions())
            );

            plugin.getLanguageManager().send(player, "language.current", placeholders);
            plugin.getLanguageManager().send(player, "language.usage");
            plugin.getLanguageManager().send(player, "language.supported", placeholders);
            return;
        }

        // All remaining arguments are re-joined with single spaces, so input made of several
        // words, such as a display name, reaches resolveLanguageCode as one string. For example,
        // args ["language","x","y"] gives "x y".
        String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String languageCode = plugin.getDiscordMessageTemplateManager().resolveLanguageCode(input);

        // A null code means the input was not recognised; the stored preference is left unchanged
        // and save() is not called.
        if (languageCode == null) {
            Map<String, String> placeholders = placeholders(
                    "input",
                    input,
                    "supported",
                    String.join(", ", plugin.getDiscordMessageTemplateManager().getLanguageSuggestions())
            );
            plugin.getLanguageManager().send(player, "language.unknown", placeholders);
            plugin.getLanguageManager().send(player, "language.supported", placeholders);
            return;
        }

        // The resolved code is stored, not the raw input, and the confirmation shows its display
        // name.
        preference.setDiscordMessageLanguageCode(languageCode);
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "language.set", placeholders(
                "language",
                plugin.getDiscordMessageTemplateManager().getDisplayName(languageCode)
        ));
    }

    /**
     * Needs its own permission on top of mailboxguidiscbridge.use. The mode word is
     * case-insensitive: on, off or toggle. Any other word shows usage and returns before save(),
     * so the stored value is not persisted.
     */
    private void handleOnline(Player player, String[] args) {
        if (!player.hasPermission("mailboxguidiscbridge.online")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageManager().send(player, "online.usage");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        String mode = args[1].toLowerCase(Locale.ROOT);

        if (mode.equals("on")) {
            preference.setOnlineDmsEnabled(true);
            plugin.getLanguageManager().send(player, "discord.online-enabled");
        } else if (mode.equals("off")) {
            preference.setOnlineDmsEnabled(false);
            plugin.getLanguageManager().send(player, "discord.online-disabled");
        } else if (mode.equals("toggle")) {
            // Toggle flips the current value, and the message branch reads it back after the flip.
            // For example, true becomes false and the online-disabled key is sent.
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

        // Shared by the three valid modes, so the change is persisted once after the matching
        // message is sent.
        plugin.getPlayerPreferenceManager().save();
    }

    /**
     * Only players already known to the preference manager can be ignored. A lookup that returns
     * null, or an OfflinePlayer without a name, is reported with the name exactly as typed.
     */
    private void handleIgnore(Player player, String[] args) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageManager().send(player, "ignore.usage-ignore");
            return;
        }

        OfflinePlayer target = plugin.getPlayerPreferenceManager().findKnownPlayerByName(args[1]);
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(player, "ignore.not-found", placeholders("player", args[1]));
            return;
        }

        // Compares UUIDs, not names, so a differently cased spelling of one's own name is still
        // caught.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.getLanguageManager().send(player, "ignore.cannot-ignore-self");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        // Stores both UUID and name; handleIgnoreList later shows this stored name, not a fresh
        // lookup.
        preference.ignorePlayer(target.getUniqueId(), target.getName());
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "ignore.added", placeholders("player", target.getName()));
    }

    /**
     * Uses the same permission and lookup rules as handleIgnore but has no self check. It confirms
     * with the target's resolved name whether or not that UUID was actually in the list.
     */
    private void handleUnignore(Player player, String[] args) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        if (args.length < 2) {
            plugin.getLanguageManager().send(player, "ignore.usage-unignore");
            return;
        }

        OfflinePlayer target = plugin.getPlayerPreferenceManager().findKnownPlayerByName(args[1]);
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(player, "ignore.not-found", placeholders("player", args[1]));
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());
        preference.unignorePlayer(target.getUniqueId());
        plugin.getPlayerPreferenceManager().save();

        plugin.getLanguageManager().send(player, "ignore.removed", placeholders("player", target.getName()));
    }

    /**
     * Lists names from the ignored-players map in its own iteration order, then always ends with a
     * line for the separate admin-mail flag, even when the list is empty.
     */
    private void handleIgnoreList(Player player) {
        if (!player.hasPermission("mailboxguidiscbridge.ignore")) {
            plugin.getLanguageManager().send(player, "general.no-permission");
            return;
        }

        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(player.getUniqueId(), player.getName());

        plugin.getLanguageManager().send(player, "ignore.list-header");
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
     * One handler serves ignoreadmin (true) and unignoreadmin (false). The value is set, not
     * toggled, so running the same command twice leaves the same state.
     */
    private void handleIgnoreAdmin(Player player, boolean ignore) {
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
     * Two permission layers apply: mailboxguidiscbridge.admin gates the whole branch, and each
     * subcommand then checks its own node. The mode subcommand reuses admin.status, while
     * updatecheck, updatelogin and spigotlink all share admin.update. Subcommand words are matched
     * case-insensitively in a fixed order, and unknown words get the unknown-command message.
     */
    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mailboxguidiscbridge.admin")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
            return true;
        }

        // A bare "admin" with no second argument is treated as "admin status".
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.status")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            // All values are turned into strings ahead of time; booleans become colour-coded
            // Enabled or Active words through the helpers below. The keys must match the
            // placeholders used in the admin.status language list.
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("mailboxgui", activeText(plugin.isMailboxGuiAvailable()));
            placeholders.put("discordsrv", activeText(plugin.isDiscordSrvAvailable()));
            placeholders.put("mode", plugin.getBridgeModeName());
            placeholders.put("language", plugin.getConfigManager().getLanguageCode());
            placeholders.put("client_locale", enabledText(plugin.getConfigManager().isUseClientLocale()));
            placeholders.put("fallback_language", plugin.getConfigManager().getFallbackLanguageCode());
            placeholders.put("updates", enabledText(plugin.getConfigManager().isUpdatesEnabled()));
            placeholders.put("update_channel", plugin.getConfigManager().getUpdateChannel());
            placeholders.put("direct_messages", enabledText(plugin.getConfigManager().isDirectMessagesEnabled()));
            placeholders.put("mass_channel", massChannelText());
            placeholders.put("mention_everyone", enabledText(plugin.getConfigManager().isMentionEveryone()));
            placeholders.put("mass_dms", enabledText(plugin.getConfigManager().isAdminMassDirectMessagesEnabled()));
            placeholders.put("mass_dm_limit", String.valueOf(plugin.getConfigManager().getAdminMassDirectMessagesMaxEligibleRecipients()));
            placeholders.put("mass_dm_behavior", plugin.getConfigManager().getAdminMassDirectMessagesOverLimitBehavior());
            placeholders.put("mass_dm_queue", enabledText(plugin.getConfigManager().isAdminMassDirectMessageQueueEnabled()));
            // The queue manager and the dedupe manager below may be null, so their counts are
            // reported as 0 in that case instead of calling through null.
            placeholders.put("queued_mass_dms", String.valueOf(plugin.getAdminMassDirectMessageQueueManager() == null ? 0 : plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount()));
            placeholders.put("duplicate_protection", enabledText(plugin.getConfigManager().isDuplicateProtectionEnabled()));
            placeholders.put("dedupe_minutes", String.valueOf(plugin.getConfigManager().getDuplicateProtectionRememberMinutes()));
            placeholders.put("dedupe_events", String.valueOf(plugin.getDeliveryEventDedupeManager() == null ? 0 : plugin.getDeliveryEventDedupeManager().getTrackedEventCount()));
            placeholders.put("player_count", String.valueOf(plugin.getPlayerPreferenceManager().getLoadedPreferenceCount()));
            placeholders.put("individual_delivered", String.valueOf(plugin.getNotificationStatsManager().getIndividualDelivered()));
            placeholders.put("individual_skipped", String.valueOf(plugin.getNotificationStatsManager().getIndividualSkipped()));
            placeholders.put("individual_failed", String.valueOf(plugin.getNotificationStatsManager().getIndividualFailed()));
            placeholders.put("mass_delivered", String.valueOf(plugin.getNotificationStatsManager().getMassDelivered()));
            placeholders.put("mass_skipped", String.valueOf(plugin.getNotificationStatsManager().getMassSkipped()));
            placeholders.put("mass_failed", String.valueOf(plugin.getNotificationStatsManager().getMassFailed()));
            plugin.getLanguageManager().sendList(sender, "admin.status", placeholders);
            return true;
        }

        if (args[1].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.reload")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            // reloadBridge can leave the plugin disabled, so the success message is sent only when
            // isEnabled() still reports true afterwards.
            plugin.reloadBridge();
            if (plugin.isEnabled()) {
                plugin.getLanguageManager().send(sender, "general.reload-complete");
            }
            return true;
        }

        if (args[1].equalsIgnoreCase("mode")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.status")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminMode(sender);
            return true;
        }

        // This runs the update manager's manual check; it is separate from the update prepare and
        // confirm flow reached by /mbdiscord update.
        if (args[1].equalsIgnoreCase("updatecheck")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            if (plugin.getUpdateManager() == null) {
                sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate manager is not available.");
                return true;
            }

            plugin.getUpdateManager().checkManually(sender);
            return true;
        }


        if (args[1].equalsIgnoreCase("updatelogin")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminUpdateLogin(sender, args);
            return true;
        }

        if (args[1].equalsIgnoreCase("spigotlink")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminSpigotLink(sender, args);
            return true;
        }

        if (args[1].equalsIgnoreCase("testdm")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.test")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminTestDm(sender, args);
            return true;
        }

        if (args[1].equalsIgnoreCase("testchannel")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.test")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
                return true;
            }

            handleAdminTestChannel(sender);
            return true;
        }

        plugin.getLanguageManager().send(sender, "general.unknown-command");
        return true;
    }

    /**
     * Only the premium edition, with a non-null update manager, gets past the first two checks.
     * After that, the third argument picks status, clear or set. "admin updatelogin" with nothing
     * after it is treated as status.
     */
    private void handleAdminUpdateLogin(CommandSender sender, String[] args) {
        if (!plugin.isPremiumEdition()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cWebsite update login is only required for DiscBridge Premium.");
            return;
        }

        if (plugin.getUpdateManager() == null) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUpdate manager is not available.");
            return;
        }

        if (args.length == 2 || (args.length >= 3 && args[2].equalsIgnoreCase("status"))) {
            if (plugin.getUpdateManager().hasPremiumUpdateCredentials()) {
                sender.sendMessage("§b[MailboxGUI-DiscBridge] §aPremium website update credentials are saved.");
            } else {
                sender.sendMessage("§b[MailboxGUI-DiscBridge] §cPremium website update credentials are not set.");
            }
            return;
        }

        if (args.length >= 3 && args[2].equalsIgnoreCase("clear")) {
            plugin.getUpdateManager().clearPremiumUpdateCredentials();
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §ePremium website update credentials cleared.");
            return;
        }

        // set needs at least five arguments: admin, updatelogin, set, the username, and at least
        // one password word. For example, "set user" alone has four and falls through to the usage
        // line.
        if (args.length >= 5 && args[2].equalsIgnoreCase("set")) {
            String username = args[3];
            // Everything from index 4 onward is joined, so a password containing spaces is kept.
            // For example, args [..., "set", "user", "a", "b"] gives the password "a b".
            String password = joinArgs(args, 4);
            plugin.getUpdateManager().setPremiumUpdateCredentials(username, password);
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §aPremium website update credentials saved.");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §cUsage: /mbdiscord admin updatelogin <status|set <username> <password>|clear>");
    }

    /**
     * The third argument is checked against SPIGOT_LINK_CODE_PATTERN. A code in the wrong format
     * gets the invalid-format message; a valid code or a missing argument gets an informational
     * reply. Nothing is stored on any path.
     */
    private void handleAdminSpigotLink(CommandSender sender, String[] args) {
        if (!plugin.isPremiumEdition()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cSpigotMC buyer linking is only prepared for DiscBridge Premium.");
            return;
        }

        if (args.length < 3) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §7Future usage: §f/mbdiscord admin spigotlink <code>");
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §eSpigotMC buyer linking is prepared but not enabled yet. Website Premium purchases are supported first.");
            return;
        }

        String code = args[2];
        if (!SPIGOT_LINK_CODE_PATTERN.matcher(code).matches()) {
            sender.sendMessage("§b[MailboxGUI-DiscBridge] §cInvalid SpigotMC link code. Expected format: MGUI-XXXX-XXXX");
            return;
        }

        sender.sendMessage("§b[MailboxGUI-DiscBridge] §eSpigotMC buyer linking is prepared but not enabled yet. Website Premium purchases are supported first.");
    }

    /**
     * Joins args from startIndex to the end with single spaces. A null array, or a start at or
     * past the end, gives an empty string. The builder length check keeps a leading space from
     * appearing before the first word.
     */
    private String joinArgs(String[] args, int startIndex) {
        if (args == null || startIndex >= args.length) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int index = startIndex; index < args.length; index++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }

        return builder.toString();
    }

    /**
     * The target must be a known player name with a DiscordSRV link. The result is reported to the
     * sender from the send callback, not at once, because delivery completes later.
     */
    private void handleAdminTestDm(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.getLanguageManager().send(sender, "admin.test-dm-usage");
            return;
        }

        OfflinePlayer target = plugin.getPlayerPreferenceManager().findKnownPlayerByName(args[2]);
        if (target == null || target.getName() == null) {
            plugin.getLanguageManager().send(sender, "ignore.not-found", placeholders("player", args[2]));
            return;
        }

        // Uses the synchronous lookup only; unlike handleEnable, there is no delayed retry when
        // the link is missing.
        String discordId = plugin.getDiscordSrvHook().getDiscordId(target.getUniqueId());
        if (discordId == null) {
            plugin.getLanguageManager().send(sender, "admin.test-dm-not-linked", placeholders("player", target.getName()));
            return;
        }

        // The text is built in place, so this test DM does not go through the language templates.
        List<String> message = List.of(
                "\ud83d\udcec MailboxGUI-DiscBridge test DM",
                "This is a test Discord DM from " + plugin.getConfigManager().getServerName() + ".",
                "If you received this, DiscordSRV direct messages are working."
        );
        plugin.getDiscordMessageService().sendDirectMessage(discordId, message, success -> {
            if (success) {
                plugin.getLanguageManager().send(sender, "admin.test-dm-sent", placeholders("player", target.getName()));
            } else {
                plugin.getLanguageManager().send(sender, "admin.test-dm-failed", placeholders("player", target.getName()));
            }
        });
    }

    /**
     * A channel that is disabled is reported before a missing channel ID, the same order
     * massChannelText uses. Outcome messages come from the send callback.
     */
    private void handleAdminTestChannel(CommandSender sender) {
        if (!plugin.getConfigManager().isAdminMassMailChannelEnabled()) {
            plugin.getLanguageManager().send(sender, "admin.test-channel-disabled");
            return;
        }

        if (!plugin.getConfigManager().hasAdminMassMailChannelId()) {
            plugin.getLanguageManager().send(sender, "admin.test-channel-missing");
            return;
        }

        // With mention-everyone turned off, the {mention} token becomes an empty string and does
        // not stay as literal text.
        String mention = plugin.getConfigManager().isMentionEveryone() ? "@everyone" : "";
        // Uses the default template for admin-mass-mail-channel, not a per-player language
        // version.
        List<String> template = plugin.getDiscordMessageTemplateManager()
                .getDefaultMessageTemplate("admin-mass-mail-channel");
        List<String> message = new ArrayList<>();
        // The template's tokens are filled for a test. {server} and {sender} get real values, and
        // the mail-specific tokens are blanked because no actual mail exists. For example, a line
        // "{mention} Mail from {sender}" with mention off and the console as sender becomes " Mail
        // from CONSOLE".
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
                success -> {
                    if (success) {
                        plugin.getLanguageManager().send(sender, "admin.test-channel-sent");
                    } else {
                        plugin.getLanguageManager().send(sender, "admin.test-channel-failed");
                    }
                }
        );
    }

    /**
     * Returns text with colour codes that becomes a placeholder value. It stays a plain string
     * here and is rendered by whatever sends the language message.
     */
    private String activeText(boolean active) {
        return active ? "&aActive" : "&cInactive";
    }

    private String enabledText(boolean enabled) {
        return enabled ? "&aEnabled" : "&cDisabled";
    }

    /**
     * Three-state summary for the admin status screen: a disabled channel is reported ahead of a
     * missing ID, and only when both checks pass is it shown as configured.
     */
    private String massChannelText() {
        if (!plugin.getConfigManager().isAdminMassMailChannelEnabled()) {
            return "&cDisabled";
        }
        if (!plugin.getConfigManager().hasAdminMassMailChannelId()) {
            return "&cMissing channel ID";
        }
        return "&aConfigured";
    }

    /**
     * LinkedHashMap keeps insertion order, so placeholders are passed in the order they were
     * added.
     */
    private Map<String, String> placeholders(String key, String value) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put(key, value);
        return placeholders;
    }

    /**
     * Builds on the single-pair version. If both keys are equal, the second value replaces the
     * first.
     */
    private Map<String, String> placeholders(String key, String value, String secondKey, String secondValue) {
        Map<String, String> placeholders = placeholders(key, value);
        placeholders.put(secondKey, secondValue);
        return placeholders;
    }

    /**
     * Suggests only what the sender could actually run. Player-only subcommands appear only for
     * Player senders, and admin or update appear only with the permissions that onCommand checks
     * for them. Deeper levels are matched by argument count and earlier words, and anything
     * unmatched gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("help");

            if (sender instanceof Player) {
                completions.add("status");
                completions.add("enable");
                completions.add("disable");
                completions.add("online");
                completions.add("language");
                completions.add("ignore");
                completions.add("unignore");
                completions.add("ignorelist");
                completions.add("ignoreadmin");
                completions.add("unignoreadmin");
            }

            if (sender.hasPermission("mailboxguidiscbridge.admin")) {
                completions.add("admin");
            }
            if (sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                completions.add("update");
            }

            return filter(completions, args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("help")) {
            // These page numbers must stay in step with totalPages in sendHelpMenu.
            return filter(List.of("1", "2"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("online")) {
            return filter(List.of("on", "off", "toggle"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("language")) {
            return filter(plugin.getDiscordMessageTemplateManager().getLanguageSuggestions(), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            return filter(List.of("confirm"), args[1]);
        }

        // The admin option list does not check per-subcommand permissions, and updatelogin is
        // added only for the premium edition, matching the premium check in its handler.
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            List<String> adminOptions = new ArrayList<>(List.of("status", "mode", "reload", "updatecheck", "testdm", "testchannel"));
            if (plugin.isPremiumEdition()) {
                adminOptions.add("updatelogin");
            }
            return filter(adminOptions, args[1]);
        }

        // The third-level updatelogin words are offered only for the premium edition, the same
        // condition that decides whether updatelogin itself is suggested.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("updatelogin") && plugin.isPremiumEdition()) {
            return filter(List.of("status", "set", "clear"), args[2]);
        }

        // ignore and unignore share the known-player name list, the same source that
        // findKnownPlayerByName searches when the command runs.
        if (args.length == 2 && (args[0].equalsIgnoreCase("ignore") || args[0].equalsIgnoreCase("unignore"))) {
            return filter(plugin.getPlayerPreferenceManager().getKnownPlayerNames(), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("testdm")) {
            return filter(plugin.getPlayerPreferenceManager().getKnownPlayerNames(), args[2]);
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that returns options in their original casing and order. An
     * empty prefix keeps every option. For example, with the prefix "Ig", ignore, ignorelist and
     * ignoreadmin are kept but unignore is not, since it does not start with "ig".
     */
    private List<String> filter(List<String> options, String prefix) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();

        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                filtered.add(option);
            }
        }

        return filtered;
    }
}
