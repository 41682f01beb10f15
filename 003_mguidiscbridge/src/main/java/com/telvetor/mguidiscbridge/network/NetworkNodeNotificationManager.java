package com.telvetor.mguidiscbridge.network;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

/**
 * Takes MailboxGUI network deliveries from Redis in NETWORK_NODE mode.
 */
public final class NetworkNodeNotificationManager {

    private final MailboxGUIDiscBridgePlugin plugin;

    public NetworkNodeNotificationManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.isNetworkNodeMode()) {
            return;
        }
    }

    public void shutdown() {
    }

    public void reload() {
        shutdown();
        start();
    }
}
