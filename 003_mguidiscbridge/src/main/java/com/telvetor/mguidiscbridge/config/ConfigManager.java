/*
 * Reads the plugin's loaded configuration into typed fields and serves them through getters.
 * reload reads every setting once: absent keys take defaults, numeric settings are clamped to
 * minimums and free-text settings are mapped onto fixed sets, so callers only ever see normalized
 * values. The constructor calls reload, and the fields are snapshots, so later config edits show
 * up only after another reload call. Apart from fallbacks for mode and two language codes, the
 * getters do no parsing.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.util.Locale;

public final class ConfigManager {

    private final MailboxGUIDiscBridgePlugin plugin;

    /**
     * May be left null by reload; getMode substitutes LOCAL in that case.
     */
    private DiscBridgeMode mode;

    /**
     * Language codes are stored lowercase with hyphens turned into underscores, e.g. "en-US"
     * becomes "en_us".
     */
    private String languageCode;
    private boolean useClientLocale;
    private String fallbackLanguageCode;
    private String defaultDiscordLanguageCode;

    private String serverName;

    private boolean directMessagesEnabled;
    private boolean sendToOnlinePlayersByDefault;

    private boolean duplicateProtectionEnabled;
    /**
     * Always at least 1 after reload.
     */
    private int duplicateProtectionRememberMinutes;

    private boolean updatesEnabled;
    private String updateChannel;
    private boolean updateCheckOnStartup;
    private boolean updateNotifyAdminsOnJoin;
    private String updateNotifyPermission;

    private boolean adminMassDirectMessagesEnabled;
    /**
     * At least 1; the behavior string is either channel_only or send_first_max.
     */
    private int adminMassDirectMessagesMaxEligibleRecipients;
    private String adminMassDirectMessagesOverLimitBehavior;

    private boolean adminMassDirectMessageQueueEnabled;
    /**
     * Delay and retry delay are at least 1 second, and the retry count is at least 0.
     */
    private int adminMassDirectMessageDelaySeconds;
    private int adminMassDirectMessageMaxRetries;
    private int adminMassDirectMessageRetryDelaySeconds;

    private boolean adminMassMailChannelEnabled;
    /**
     * Stored as read, possibly empty; hasAdminMassMailChannelId is the check for a usable id.
     */
    private String adminMassMailChannelId;
    private boolean mentionEveryone;

    public ConfigManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Replaces every field from the current plugin.getConfig() contents. Order matters for the
     * Discord default language, which uses the already-normalized fallback language as its
     * default.
     */
    public void reload() {
        mode = DiscBridgeMode.fromConfig(
                plugin.getConfig().getString("mode", "LOCAL")
        );

        languageCode = normalizeLanguageCode(
                plugin.getConfig()
                        .getString("language", "en")
        );

        useClientLocale = plugin.getConfig().getBoolean(
                "locale-detection.use-client-locale",
                true
        );

        fallbackLanguageCode = normalizeLanguageCode(
                plugin.getConfig()
                        .getString("locale-detection.fallback-language", "en")
        );

        defaultDiscordLanguageCode = normalizeLanguageCode(
                plugin.getConfig()
                        .getString("discord-messages.default-language", fallbackLanguageCode)
        );

        serverName = plugin.getConfig().getString("server-name", "Minecraft Server");

        directMessagesEnabled = plugin.getConfig().getBoolean("direct-messages.enabled", true);
        sendToOnlinePlayersByDefault = plugin.getConfig().getBoolean("direct-messages.send-to-online-players-by-default", false);

        duplicateProtectionEnabled = plugin.getConfig().getBoolean("duplicate-protection.enabled", true);
        // A zero or negative value becomes 1, e.g. -5 gives 1, while 45 stays 45.
        duplicateProtectionRememberMinutes = Math.max(
                1,
                plugin.getConfig().getInt("duplicate-protection.remember-event-ids-minutes", 30)
        );

        updatesEnabled = plugin.getConfig().getBoolean("updates.enabled", true);
        updateChannel = normalizeUpdateChannel(plugin.getConfig().getString("updates.channel", "release"));
        updateCheckOnStartup = plugin.getConfig().getBoolean("updates.check-on-startup", true);

        updateNotifyAdminsOnJoin = plugin.getConfig().getBoolean("updates.notify-admins-on-join", true);
        updateNotifyPermission = plugin.getConfig().getString("updates.notify-permission", "mailboxguidiscbridge.admin");

        adminMassDirectMessagesEnabled = plugin.getConfig().getBoolean("admin-mass-mail-direct-messages.enabled", false);
        adminMassDirectMessagesMaxEligibleRecipients = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.max-eligible-recipients", 10)
        );
        adminMassDirectMessagesOverLimitBehavior = normalizeOverLimitBehavior(
                plugin.getConfig().getString("admin-mass-mail-direct-messages.over-limit-behavior", "channel_only")
        );

        adminMassDirectMessageQueueEnabled = plugin.getConfig().getBoolean("admin-mass-mail-direct-messages.queue.enabled", true);
        adminMassDirectMessageDelaySeconds = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 3)
        );
        // Zero is allowed, meaning no retries; a negative value becomes 0.
        adminMassDirectMessageMaxRetries = Math.max(
                0,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.max-retries", 1)
        );
        adminMassDirectMessageRetryDelaySeconds = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.retry-delay-seconds", 30)
        );

        adminMassMailChannelEnabled= plugin.getConfig().getBoolean("admin-mass-mail-channel.enabled", true);
        // No trimming here, so surrounding spaces stay in the stored id.
        adminMassMailChannelId= plugin.getConfig().getString("admin-mass-mail-channel.channel-id", "");
        mentionEveryone= plugin.getConfig().getBoolean("admin-mass-mail-channel.mention-everyone", false);
    }

    /**
     * Falls back to LOCAL when the mode field is null.
     */
    public DiscBridgeMode getMode() {
        return mode == null ? DiscBridgeMode.LOCAL : mode;
    }

    public boolean isLocalMode() {
        return getMode() == DiscBridgeMode.LOCAL;
    }

    public boolean isNetworkNodeMode() {
        return getMode() == DiscBridgeMode.NETWORK_NODE;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean isUseClientLocale() {
        return useClientLocale;
    }

    /**
     * Returns "en" whenever the stored code is null or blank.
     */
    public String getFallbackLanguageCode() {
        return fallbackLanguageCode == null || fallbackLanguageCode.isBlank()
                ? "en"
                : fallbackLanguageCode;
    }

    public String getDefaultDiscordLanguageCode() {
        return defaultDiscordLanguageCode == null || defaultDiscordLanguageCode.isBlank()
                ? "en"
                : defaultDiscordLanguageCode;
    }

    public String getServerName() {
        return serverName;
    }

    public boolean isDirectMessagesEnabled() {
        return directMessagesEnabled;
    }

    public boolean isSendToOnlinePlayersByDefault() {
        return sendToOnlinePlayersByDefault;
    }

    public boolean isDuplicateProtectionEnabled() {
        return duplicateProtectionEnabled;
    }

    public int getDuplicateProtectionRememberMinutes() {
        return duplicateProtectionRememberMinutes;
    }

    public boolean isUpdatesEnabled() {
        return updatesEnabled;
    }

    public String getUpdateChannel() {
        return updateChannel;
    }

    public boolean isUpdateCheckOnStartup() {
        return updateCheckOnStartup;
    }

    public boolean isUpdateNotifyAdminsOnJoin() {
        return updateNotifyAdminsOnJoin;
    }

    public String getUpdateNotifyPermission() {
        return updateNotifyPermission;
    }

    public boolean isAdminMassDirectMessagesEnabled() {
        return adminMassDirectMessagesEnabled;
    }

    public int getAdminMassDirectMessagesMaxEligibleRecipients() {
        return adminMassDirectMessagesMaxEligibleRecipients;
    }

    public String getAdminMassDirectMessagesOverLimitBehavior() {
        return adminMassDirectMessagesOverLimitBehavior;
    }

    public boolean isAdminMassDirectMessageQueueEnabled() {
        return adminMassDirectMessageQueueEnabled;
    }

    public int getAdminMassDirectMessageDelaySeconds() {
        return adminMassDirectMessageDelaySeconds;
    }

    public int getAdminMassDirectMessageMaxRetries() {
        return adminMassDirectMessageMaxRetries;
    }

    public int getAdminMassDirectMessageRetryDelaySeconds() {
        return adminMassDirectMessageRetryDelaySeconds;
    }

    public boolean isAdminMassMailChannelEnabled() {
        return adminMassMailChannelEnabled;
    }

    public String getAdminMassMailChannelId() {
        return adminMassMailChannelId;
    }

    /**
     * An id made only of whitespace counts as absent.
     */
    public boolean hasAdminMassMailChannelId() {
        return adminMassMailChannelId != null
                && !adminMassMailChannelId.trim().isEmpty();
    }

    public boolean isMentionEveryone() {
        return mentionEveryone;
    }

    /**
     * Maps blank or unknown text to channel_only. For example, " SEND_FIRST_MAX " gives
     * send_first_max and "all" gives channel_only.
     */
    private String normalizeOverLimitBehavior(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "channel_only";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        if (normalized.equals("channel_only") || normalized.equals("send_first_max")) {
            return normalized;
        }

        return "channel_only";
    }

    /**
     * Accepts only release, beta or alpha in any case, with surrounding spaces ignored. For
     * example, "Beta" gives beta, and "nightly" or blank gives release.
     */
    private String normalizeUpdateChannel(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "release";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        if (normalized.equals("release") || normalized.equals("beta") || normalized.equals("alpha")) {
            return normalized;
        }

        return "release";
    }

    /**
     * Does not check the result against known languages: blank gives "en", "pt-BR" gives "pt_br",
     * and any other text is kept in trimmed lowercase form.
     */
    private String normalizeLanguageCode(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "en";
        }

        return value.trim()
                .toLowerCase(Locale.ROOT)
                .replace('-', '_');
    }
}
