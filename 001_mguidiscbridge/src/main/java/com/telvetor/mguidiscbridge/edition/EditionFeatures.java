package com.telvetor.mguidiscbridge.edition;

import com.telvetor.mguidiscbridge.config.DiscBridgeMode;
import com.telvetor.mguidiscbridge.network.NetworkNodeService;
import com.telvetor.mguidiscbridge.notification.MailNotificationContext;
import com.telvetor.mguidiscbridge.notification.NotificationContextEnricher;
import com.telvetor.mguidiscbridge.player.PlayerPreferenceManager;
import com.telvetor.mguidiscbridge.player.PreferencePersistence;

import java.net.HttpURLConnection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Edition-specific behavior; the defaults describe the Free edition.
 */
public interface EditionFeatures {
    /** Resolves the bundled language resource for the active edition. */
    default String getLocaleResourcePath(String folder, String languageCode) {
        // With folder "language" and code "de" this gives "language/messages_de.yml". The
        // synchronizer also passes "language/legacy/2.0.0", so an override must resolve any folder
        // it is given.
        return folder + "/messages_" + languageCode + ".yml";
    }

    /** Additional edition Discord template references for a language; none by default. */
    default List<String> getAdditionalDiscordTemplateReferences(String languageCode) { return List.of(); }

    /** Optional notification context enricher; none by default. */
    default NotificationContextEnricher getNotificationContextEnricher() { return null; }
    /**
     * The Free defaults below must stay consistent with each other.
     */
    default boolean isPremium() { return false; }

    /** Command backend key for the active edition; empty by default. */
    default String getCommandBackendId() { return ""; }
    /**
     * The default mode is LOCAL and only LOCAL validates. An edition that overrides getMode must
     * override validateMode too, or it rejects its own mode.
     */
    default DiscBridgeMode getMode() { return DiscBridgeMode.LOCAL; }
    default boolean validateMode(DiscBridgeMode mode) { return mode == DiscBridgeMode.LOCAL; }

    /**
     * The network is unavailable by default. The network service and preference persistence
     * factories return null rather than an instance, and binding preferences does nothing.
     */
    default boolean isNetworkAvailable() { return false; }
    default NetworkNodeService createNetworkService() { return null; }
    default PreferencePersistence createPreferencePersistence() { return null; }
    default void bindPreferences(PlayerPreferenceManager manager) {}
    default boolean canEditPreferences(Player player) { return true; }

    /** Whether notification dispatch is available. */
    default boolean isNotificationDispatchAvailable() { return true; }

    /** Whether the recipient policy allows notifying for this context. */
    default boolean isRecipientPolicyAvailable(MailNotificationContext context) { return true; }

    /** Stages an individual notification; nothing is staged by default. */
    default boolean stageIndividualNotification(MailNotificationContext context) { return false; }

    /** Authorizes an update check for the given sender. */
    default boolean authorizeUpdate(CommandSender sender) { return true; }
    /** Applies any transport credentials to the update connection. */
    default void applyUpdateAuthentication(HttpURLConnection connection) {}

    /** Handles edition-specific admin commands; returns false when not handled. */
    default boolean handleAdminCommand(CommandSender sender, String[] args) { return false; }
    /**
     * The default list is empty, which matches handleAdminCommand handling nothing.
     */
    default List<String> getAdminCommands(CommandSender sender) { return List.of(); }
    /** Sends edition-specific help lines after the shared help. */
    default void sendAdditionalHelp(CommandSender sender) {}

    /** Edition-specific tab completion for admin commands. */
    default List<String> completeAdminCommand(CommandSender sender, String[] args) { return List.of(); }
    /**
     * By default there are no recovery commands, none is allowed, and none is handled.
     */
    default List<String> getRecoveryCommands(CommandSender sender) { return List.of(); }
    default boolean allowsRecoveryCommand(CommandSender sender, String[] args) { return false; }
    default boolean handleRecoveryCommand(CommandSender sender, String[] args) { return false; }
    default void sendRecoveryHelp(CommandSender sender) {}

    /**
     * Each edition supplies its own update, download and changelog locations.
     */
    default String getUpdateEndpoint() { return "https://updates.example/mailboxgui-discbridge/free/update.json"; }
    default String getDownloadUrl() { return "https://updates.example/mailboxgui-discbridge/free/download/"; }
    default String getReleaseUrl() { return "https://updates.example/mailboxgui-discbridge/free/changelog/"; }

    /** Identifier of the active edition. */
    default String getEditionToken() { return "free"; }
}
