/*
 * Creates the bStats Metrics instance for the plugin with a fixed plugin ID when start is called;
 * isRunning only checks that start has run.
 */
package com.telvetor.mguidiscbridge.metrics;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.libs.bstats.bukkit.Metrics;

public final class MetricsManager {
    private static final int BSTATS_PLUGIN_ID = 31427;

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Stays null until start; each call to start replaces it.
     */
    private Metrics metrics;

    public MetricsManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
    }

    public boolean isRunning() {
        return metrics != null;
    }
}
