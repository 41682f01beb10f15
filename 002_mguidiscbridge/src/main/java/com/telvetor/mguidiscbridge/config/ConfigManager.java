/*
 * Reads the plugin's loaded configuration into cached fields on construction and on each reload().
 * Getters then return that snapshot until reload is called again. Most values fall back to a
 * default when unset. Numeric settings are clamped to a minimum, and language, update-channel and
 * over-limit strings are normalized to lower case with only known values accepted. Language and
 * client-locale settings are read from their new paths first and from legacy keys second. The mode
 * is not read from the file at all; it comes from the plugin edition.
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.util.Locale;

public final class ConfigManager {
    private final MailboxGUIDiscBridgePlugin plugin;

    /**
     * Set from the edition on every reload(). forceLocalMode can override it until the next
     * reload.
     */
    private DiscBridgeMode mode;
    private String languageCode;
    private boolean useClientLocale;
    private String fallbackLanguageCode;
    private String defaultDiscordLanguageCode;
    private String serverName;
    private boolean directMessagesEnabled;
    private boolean sendToOnlinePlayersByDefault;
    private boolean duplicateProtectionEnabled;
    private int duplicateProtectionRememberMinutes;
    private boolean updatesEnabled;
    private String updateChannel;
    private boolean updateCheckOnStartup;
    private boolean updateNotifyAdminsOnJoin;
    private String updateNotifyPermission;
    private String updateAuthUsername;
    private String updateAuthPassword;
    private boolean adminMassDirectMessagesEnabled;
    private int adminMassDirectMessagesMaxEligibleRecipients;
    private String adminMassDirectMessagesOverLimitBehavior;
    private boolean adminMassDirectMessageQueueEnabled;
    private int adminMassDirectMessageDelaySeconds;
    private int adminMassDirectMessageMaxRetries;
    private int adminMassDirectMessageRetryDelaySeconds;
    private boolean adminMassMailChannelEnabled;
    private String adminMassMailChannelId;
    private boolean mentionEveryone;

    public ConfigManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        // Loading in the constructor means every getter has a value as soon as the object exists.
        reload();
    }

    public void reload() {
        // The edition decides the mode; no key in the config file does. Premium editions run as
        // NETWORK_NODE, all others as LOCAL.
        this.mode = plugin.isPremiumEdition()
                ? DiscBridgeMode.NETWORK_NODE
                : DiscBridgeMode.LOCAL;

        // Lookup order is locale.default-language, then legacy language, then "en". For example, "
        // pt-BR " becomes "pt_br".
        this.languageCode = normalizeLanguageCode(getStringWithFallback("locale.default-language", "language", "en"));
        // Checked with contains, so an explicit false at the new path beats true at the legacy
        // path.
        this.useClientLocale = getBooleanWithFallback("locale.use-client-locale", "locale-detection.use-client-locale", true);
        // The fallback language always mirrors the configured default language.
        this.fallbackLanguageCode = languageCode;
        // When no Discord language is set, it inherits the already-normalized server language.
        this.defaultDiscordLanguageCode = normalizeLanguageCode(plugin.getConfig().getString("discord-messages.default-language", languageCode));

        this.serverName = plugin.getConfig().getString("server-name", "Minecraft Server");
        this.directMessagesEnabled = plugin.getConfig().getBoolean("direct-messages.enabled", true);
        this.sendToOnlinePlayersByDefault = plugin.getConfig().getBoolean("direct-messages.send-to-online-players-by-default", false);
        this.duplicateProtectionEnabled = plugin.getConfig().getBoolean("duplicate-protection.enabled", true);
        // Clamped to at least one minute, so 0 or -5 becomes 1.
        this.duplicateProtectionRememberMinutes = Math.max(1, plugin.getConfig().getInt("duplicate-protection.remember-event-ids-minutes", 30));
        this.updatesEnabled = plugin.getConfig().getBoolean("updates.enabled", true);
        // Unknown or blank channels fall back to release.
        this.updateChannel = normalizeUpdateChannel(plugin.getConfig().getString("updates.channel", "release"));
        this.updateCheckOnStartup = plugin.getConfig().getBoolean("updates.check-on-startup", true);
        this.updateNotifyAdminsOnJoin = plugin.getConfig().getBoolean("updates.notify-admins-on-join", true);
        this.updateNotifyPermission = plugin.getConfig().getString("updates.notify-permission", "mailboxguidiscbridge.admin");
        this.updateAuthUsername = plugin.getConfig().getString("updates.auth.username", "");
        // Returned as read from the file, with an empty string when unset.
        this.updateAuthPassword = plugin.getConfig().getString("updates.auth.password", "");
        this.adminMassDirectMessagesEnabled = plugin.getConfig().getBoolean("admin-mass-mail-direct-messages.enabled", false);
        // At least one recipient. The default is 10.
        this.adminMassDirectMessagesMaxEligibleRecipients = Math.max(1, plugin.getConfig().getInt("admin-mass-mail-direct-messages.max-eligible-recipients", 10));
        this.adminMassDirectMessagesOverLimitBehavior = normalizeOverLimitBehavior(plugin.getConfig().getString("admin-mass-mail-direct-messages.over-limit-behavior", "channel_only"));
        this.adminMassDirectMessageQueueEnabled = plugin.getConfig().getBoolean("admin-mass-mail-direct-messages.queue.enabled", true);
        this.adminMassDirectMessageDelaySeconds = Math.max(1, plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 3));
        // Zero is allowed and means no retries. Negative values become 0.
        this.adminMassDirectMessageMaxRetries = Math.max(0, plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.max-retries", 1));
        // At least one second between retries. The default is 30.
        this.adminMassDirectMessageRetryDelaySeconds = Math.max(1, plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.retry-delay-seconds", 30));
        this.adminMassMailChannelEnabled = plugin.getConfig().getBoolean("admin-mass-mail-channel.enabled", true);
        this.adminMassMailChannelId = plugin.getConfig().getString("admin-mass-mail-channel.channel-id", "");
        this.mentionEveryone = plugin.getConfig().getBoolean("admin-mass-mail-channel.mention-everyone", false);
    }

    public DiscBridgeMode getMode() {
        // Falls back to LOCAL if mode is null.
        return mode == null ? DiscBridgeMode.LOCAL : mode;
    }

    public boolean isLocalMode() {
        return getMode() == DiscBridgeMode.LOCAL;
    }

    public boolean isNetworkNodeMode() {
        return getMode() == DiscBridgeMode.NETWORK_NODE;
    }

    /**
     * Lasts only until the next reload(), which recomputes the mode from the edition.
     */
    public void forceLocalMode() {
        this.mode = DiscBridgeMode.LOCAL;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean isUseClientLocale() {
        return useClientLocale;
    }

    public String getFallbackLanguageCode() {
        // A null or blank value yields "en".
        return fallbackLanguageCode == null || fallbackLanguageCode.isBlank() ? "en" : fallbackLanguageCode;
    }

    public String getDefaultDiscordLanguageCode() {
        return defaultDiscordLanguageCode == null || defaultDiscordLanguageCode.isBlank() ? "en" : defaultDiscordLanguageCode;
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

    public String getUpdateAuthUsername() {
        return updateAuthUsername;
    }

    public String getUpdateAuthPassword() {
        return updateAuthPassword;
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

    public boolean hasAdminMassMailChannelId() {
        // Text that is only whitespace counts as no channel id.
        return adminMassMailChannelId != null && !adminMassMailChannelId.trim().isEmpty();
    }

    public boolean isMentionEveryone() {
        return mentionEveryone;
    }

    /**
     * Matches case-insensitively after trimming. "SEND_FIRST_MAX" returns "send_first_max", while
     * any other unknown value returns "channel_only".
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
     * Accepts release, beta or alpha after trimming and lower-casing. For example, "Beta " becomes
     * "beta" and "nightly" becomes "release".
     */
    private String normalizeUpdateChannel(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "release";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        if (normalized.equals("release")
                || normalized.equals("beta")
                || normalized.equals("alpha")) {
            return normalized;
        }

        return "release";
    }


    /**
     * A blank value at the primary path falls through to the legacy path. The chosen value comes
     * back untrimmed, and the caller normalizes it.
     */
    private String getStringWithFallback(String primaryPath, String legacyPath, String defaultValue) {
        String value = plugin.getConfig().getString(primaryPath);
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }

        value = plugin.getConfig().getString(legacyPath);
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }

        return defaultValue;
    }

    /**
     * Uses contains rather than a null check, because an unset boolean and false would otherwise
     * be indistinguishable. A non-boolean value at a present path yields defaultValue.
     */
    private boolean getBooleanWithFallback(String primaryPath, String legacyPath, boolean defaultValue) {
        if (plugin.getConfig().contains(primaryPath)) {
            return plugin.getConfig().getBoolean(primaryPath, defaultValue);
        }

        if (plugin.getConfig().contains(legacyPath)) {
            return plugin.getConfig().getBoolean(legacyPath, defaultValue);
        }

        return defaultValue;
    }

    private String normalizeLanguageCode(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "en";
        }

        // Lower-cases and swaps hyphens for underscores, so "EN-us" becomes "en_us".
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
