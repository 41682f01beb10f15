package com.telvetor.mguidiscbridge.util;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Runs bridge callbacks on the server's main thread.
 */
public final class BridgeTasks {
    private BridgeTasks() {}

    /** Runs a callback on the main thread while the plugin is enabled. */
    public static void runSync(Plugin plugin, Runnable callback) {
        // Callbacks submitted after disable are dropped.
        if (!plugin.isEnabled()) {
            return;
        }
        Runnable guarded = () -> {
            // Checked again because the plugin can be disabled between scheduling and execution.
            if (plugin.isEnabled()) {
                callback.run();
            }
        };
        if (plugin.getServer().isPrimaryThread()) {
            // On the main thread the callback runs immediately, before runSync returns.
            guarded.run();
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, guarded);
        } catch (IllegalPluginAccessException exception) {
            // The server disabled the plugin while this callback crossed threads.
            if (plugin.isEnabled()) {
                throw exception;
            }
        }
    }
}
