/*
 * Reads the plugin's YAML config into cached fields at construction and on each reload(), raising
 * numeric settings to a minimum and mapping string choices onto fixed sets, so the getters return
 * ready-to-use values. The operating mode is taken from the edition features, not the config, and
 * can be re-read or forced to local between reloads. Language settings are not cached; every call
 * reads them from the host plugin's config. The player-commands flag is also read from the live
 * config on each call, so a change saved through setPlayerCommandsEnabled shows up without calling
 * reload().
 */
package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.discord.DiscordSrvHook;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {

    private final MailboxGUIDiscBridgePlugin plugin;

    private DiscBridgeMode mode;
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

    /**
     * Reads the in-memory config on each call instead of a cached field, so the value saved by
     * setPlayerCommandsEnabled is seen as soon as its reloadConfig finishes.
     */
    public boolean isPlayerCommandsEnabled() {
        return plugin.getConfig().getBoolean("player-commands.enabled", false);
    }

    /**
     * All four checks must pass; a null hook short-circuits to false instead of throwing.
     */
    public boolean isPlayerCommandsAvailable() {
        DiscordSrvHook hook = plugin.getDiscordSrvHook();
        return isPlayerCommandsEnabled()
                && hook != null
                && hook.isConnected()
                && hook.isLinkingAvailable();
    }

    /**
     * Loads the file from disk, changes only this key and saves atomically, so every other key in
     * the file is kept as written. An IO or parse error reaches the caller and the reload is
     * skipped. The fields cached by reload() are not refreshed here.
     */
    public void setPlayerCommandsEnabled(boolean enabled) throws IOException, InvalidConfigurationException {
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        YamlConfiguration config = AdditiveYamlMigration.load(file.toFile());
        config.set("player-commands.enabled", enabled);
        AdditiveYamlMigration.saveAtomic(config, file);
        plugin.reloadConfig();
    }

    /**
     * reload() runs here so the getters work right after construction; plugin.getEditionFeatures()
     * must already be usable at this point.
     */
    public ConfigManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {

        // The operating mode is decided by the edition features, not by this config.
        mode = plugin.getEditionFeatures().getMode();

        serverName = plugin.getConfig().getString("server-name", "Minecraft Server");

        directMessagesEnabled = plugin.getConfig().getBoolean("direct-messages.enabled", true);

        sendToOnlinePlayersByDefault = plugin.getConfig().getBoolean(
                "direct-messages.send-to-online-players-by-default",
                false
        );

        duplicateProtectionEnabled = plugin.getConfig().getBoolean("duplicate-protection.enabled", true);

        // Values below 1 are raised to 1, so a configured 0 or -5 becomes 1; a missing key gives
        // 30.
        duplicateProtectionRememberMinutes = Math.max(
                1,
                plugin.getConfig().getInt("duplicate-protection.remember-event-ids-minutes", 30)
        );

        updatesEnabled = plugin.getConfig().getBoolean("updates.enabled", true);
        // Trimmed, lower-cased and limited to release, beta or alpha; for example "Beta" becomes
        // "beta" and "nightly" becomes "release".
        updateChannel = normalizeUpdateChannel(plugin.getConfig().getString("updates.channel", "release"));
        updateCheckOnStartup = plugin.getConfig().getBoolean("updates.check-on-startup", true);
        updateNotifyAdminsOnJoin = plugin.getConfig().getBoolean("updates.notify-admins-on-join", true);
        updateNotifyPermission = plugin.getConfig().getString(
                "updates.notify-permission",
                "mailboxguidiscbridge.admin"
        );

        adminMassDirectMessagesEnabled = plugin.getConfig().getBoolean("admin-mass-mail-direct-messages.enabled", false);
        adminMassDirectMessagesMaxEligibleRecipients = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.max-eligible-recipients", 10)
        );
        // Limited to channel_only or send_first_max, with channel_only for anything else.
        adminMassDirectMessagesOverLimitBehavior = normalizeOverLimitBehavior(
                plugin.getConfig().getString("admin-mass-mail-direct-messages.over-limit-behavior", "channel_only")
        );
        adminMassDirectMessageQueueEnabled = plugin.getConfig().getBoolean(
                "admin-mass-mail-direct-messages.queue.enabled",
                true
        );
        adminMassDirectMessageDelaySeconds = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 3)
        );
        // Zero is allowed and means no retries, while negatives are raised to 0, so -2 becomes 0.
        adminMassDirectMessageMaxRetries = Math.max(
                0,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.max-retries", 1)
        );
        adminMassDirectMessageRetryDelaySeconds = Math.max(
                1,
                plugin.getConfig().getInt("admin-mass-mail-direct-messages.queue.retry-delay-seconds", 30)
        );
        adminMassMailChannelEnabled = plugin.getConfig().getBoolean("admin-mass-mail-channel.enabled", true);
        // The empty default means no channel; hasAdminMassMailChannelId treats it, or any
        // whitespace-only id, as absent.
        adminMassMailChannelId = plugin.getConfig().getString("admin-mass-mail-channel.channel-id", "");
        mentionEveryone = plugin.getConfig().getBoolean("admin-mass-mail-channel.mention-everyone", false);
    }

    public DiscBridgeMode getMode() {
        // Falls back to LOCAL when the edition features gave a null mode.
        return mode == null ? DiscBridgeMode.LOCAL : mode;
    }

    public boolean isLocalMode() {
        return getMode() == DiscBridgeMode.LOCAL;
    }

    public boolean isNetworkNodeMode() {
        return getMode() == DiscBridgeMode.NETWORK_NODE;
    }

    /**
     * Re-reads only the mode and leaves every other cached setting as it was.
     */
    public void refreshNetworkMode() {
        mode = plugin.getEditionFeatures().getMode();
    }

    /**
     * Holds until the next refreshNetworkMode() or reload() overwrites it.
     */
    public void forceLocalMode() {
        mode = DiscBridgeMode.LOCAL;
    }

    // Locale settings are inherited from the host MailboxGUI plugin's configuration.
    public String getLanguageCode() {
        return inheritedLanguage();
    }

    public boolean isUseClientLocale() {
        return inheritedClientLocale();
    }

    /**
     * The fallback code and the default Discord code both resolve to the host's locale.default,
     * the same value getLanguageCode returns.
     */
    public String getFallbackLanguageCode() {
        return inheritedLanguage();
    }

    public String getDefaultDiscordLanguageCode() {
        return inheritedLanguage();
    }

    private String inheritedLanguage() {
        // A null or non-JavaPlugin host gives "en". The value is normalized, so "pt-BR" becomes
        // "pt_br".
        Plugin host = plugin == null ? null : plugin.getMailboxGuiPlugin();
        return normalizeLanguageCode(host instanceof JavaPlugin javaPlugin
                ? javaPlugin.getConfig().getString("locale.default", "en") : "en");
    }

    private boolean inheritedClientLocale() {
        Plugin host = plugin == null ? null : plugin.getMailboxGuiPlugin();
        // False when there is no usable host. When a host exists but the key is missing, the
        // result is true.
        return host instanceof JavaPlugin javaPlugin
                && javaPlugin.getConfig().getBoolean("locale.auto-detect-player-locale", true);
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
     * Whitespace-only ids such as "  " count as no id.
     */
    public boolean hasAdminMassMailChannelId() {
        return adminMassMailChannelId != null && !adminMassMailChannelId.trim().isEmpty();
    }

    public boolean isMentionEveryone() {
        return mentionEveryone;
    }

    /**
     * Matching ignores case and surrounding spaces, so " SEND_FIRST_MAX " becomes
     * "send_first_max"; null, blank or unknown values all become channel_only.
     */
    private String normalizeOverLimitBehavior(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "channel_only";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        if (!normalized.equals("channel_only") && !normalized.equals("send_first_max")) {
            return "channel_only";
        }

        return normalized;
    }

    /**
     * Works the same way as normalizeOverLimitBehavior, with release as the catch-all.
     */
    private String normalizeUpdateChannel(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "release";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        if (!normalized.equals("release")
                && !normalized.equals("beta")
                && !normalized.equals("alpha")) {
            return "release";
        }

        return normalized;
    }

    /**
     * A blank primary value falls through to the legacy key, and a blank legacy value falls
     * through to the default. The first non-blank value is returned untrimmed.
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
     * Unlike the string version, the presence of the key decides the result, so a primary key set
     * to false wins over a legacy key set to true.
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

    /**
     * Lower-cases the code, turns hyphens into underscores and spells "ptbr" as "pt_br". It does
     * not check the code against a supported set, so "xx" is returned as "xx".
     */
    private String normalizeLanguageCode(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "en";
        }

        String normalized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replace('-', '_');

        if (normalized.equals("ptbr")) {
            normalized = "pt_br";
        }

        return normalized;
    }
}
