package com.telvetor.mguidiscbridge.discord;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import github.scarsz.discordsrv.DiscordSRV;

import java.util.UUID;

/**
 * Resolves account links through DiscordSRV.
 */
public final class DiscordSrvHook {

    private final MailboxGUIDiscBridgePlugin plugin;

    /**
     * Creates a hook around the DiscordSRV plugin.
     *
     * @param plugin plugin instance
     */
    public DiscordSrvHook(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns whether DiscordSRV is currently available.
     *
     * @return {@code true} if DiscordSRV can be used
     */
    public boolean isAvailable() {
        // All three must hold: the dependency reference is present, that plugin is enabled, and
        // DiscordSRV's static instance is set.
        return plugin.getDiscordSrvPlugin() != null
                && plugin.getDiscordSrvPlugin().isEnabled()
                && DiscordSRV.getPlugin() != null;
    }

    /**
     * Returns whether a player is linked through DiscordSRV.
     *
     * @param playerUuid player UUID
     * @return {@code true} if the player has a Discord link
     */
    public boolean isLinked(UUID playerUuid) {
        return getDiscordId(playerUuid) != null;
    }

    /**
     * Returns the linked Discord user id for a player.
     *
     * @param playerUuid player UUID
     * @return Discord user id, or null when not linked
     */
    public String getDiscordId(UUID playerUuid) {
        // Unavailability and a failed lookup both collapse to null, which isLinked reads as not
        // linked.
        if (!isAvailable()) {
            return null;
        }

        // Only IllegalStateException is caught and treated as no link. Other exceptions propagate
        // to the caller.
        try {
            return DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(playerUuid);
        } catch (IllegalStateException exception) {
            plugin.getLogger().warning("DiscordSRV account link lookup failed for "
                    + playerUuid + ": " + exception.getMessage());
            return null;
        }
    }
}
