/*
 * Decides whether one recipient should get a Discord direct message about a mail. The checks run
 * in a fixed order, and the first one that fails returns a denial with its reason. Only when all
 * of them pass is the decision allowed, carrying the Discord id linked to the recipient's player
 * account.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.player.PlayerPreference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class NotificationDecisionService {
    private final MailboxGUIDiscBridgePlugin plugin;

    public NotificationDecisionService(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public NotificationDecision decideIndividual(MailNotificationContext context) {
        if (!plugin.getConfigManager().isDirectMessagesEnabled()) {
            return NotificationDecision.deny("direct messages disabled");
        }
        if (context.getRecipientUuid() == null) {
            return NotificationDecision.deny("missing recipient uuid");
        }

        String discordUserId = plugin.getDiscordSrvHook().getDiscordId(context.getRecipientUuid());
        if (discordUserId == null) {
            return NotificationDecision.deny("recipient not linked");
        }

        // Preferences are consulted only after the link check, so unlinked players are denied
        // before the preference manager is called.
        PlayerPreference preference = plugin.getPlayerPreferenceManager().getOrCreate(context.getRecipientUuid(), context.getRecipientName());
        if (!preference.isNotificationsEnabled()) {
            return NotificationDecision.deny("recipient notifications disabled");
        }

        Player onlineRecipient = Bukkit.getPlayer(context.getRecipientUuid());
        // An explicit online override in the context takes precedence over the local Bukkit
        // lookup. With no override, only a player found online on this server counts as online.
        boolean recipientOnline = context.hasRecipientOnlineOverride()
                ? context.isRecipientOnlineOverride()
                : onlineRecipient != null && onlineRecipient.isOnline();
        // Online recipients are blocked only when both the server default and the player's own
        // online-DM setting are off.
        if (recipientOnline && !plugin.getConfigManager().isSendToOnlinePlayersByDefault() && !preference.isOnlineDmsEnabled()) {
            return NotificationDecision.deny("recipient online and online dms disabled");
        }

        if (context.isAdminLikeMail() && preference.isIgnoreAdminMail()) {
            return NotificationDecision.deny("recipient ignores admin mail");
        }

        // Ignore lists apply only to player-sent mail, since hasPlayerSender requires PLAYER
        // origin and a sender uuid.
        if (context.hasPlayerSender() && preference.isIgnoringPlayer(context.getSenderUuid())) {
            return NotificationDecision.deny("recipient ignores sender");
        }

        return NotificationDecision.allow(discordUserId);
    }
}
