/*
 * Hooks player joins to the plugin's update manager, so it can tell a joining player about an
 * update.
 */
package com.telvetor.mguidiscbridge.listener;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells admins who join about an available update.
 */
public final class DiscBridgeAdminJoinListener implements Listener {

    private final MailboxGUIDiscBridgePlugin plugin;

    public DiscBridgeAdminJoinListener(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after other handlers; when the manager is null, joins are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getUpdateManager() != null) {
            plugin.getUpdateManager().notifyPlayerIfNeeded(event.getPlayer());
        }
    }
}
