/*
 * Immutable outcome of a notification check. An allowed decision carries the recipient's Discord
 * user id; a denied one carries a reason and no id.
 */
package com.telvetor.mguidiscbridge.notification;

public final class NotificationDecision {
    private final boolean allowed;
    private final String discordUserId;
    private final String reason;

    private NotificationDecision(boolean allowed, String discordUserId, String reason) {
        this.allowed = allowed;
        this.discordUserId = discordUserId;
        this.reason = reason;
    }

    public static NotificationDecision allow(String discordUserId) {
        // Allowed decisions always report the fixed reason "allowed".
        return new NotificationDecision(true, discordUserId, "allowed");
    }

    public static NotificationDecision deny(String reason) {
        // Denials leave the Discord id null.
        return new NotificationDecision(false, null, reason);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getDiscordUserId() {
        return discordUserId;
    }

    public String getReason() {
        return reason;
    }
}
