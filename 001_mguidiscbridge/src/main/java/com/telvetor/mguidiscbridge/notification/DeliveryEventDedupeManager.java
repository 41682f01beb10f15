/*
 * Remembers delivery event ids for a configured number of minutes so a repeated event is handled
 * only once. Callers ask shouldProcess before acting. The first call for an id records it with an
 * expiry time and returns true, and later calls inside that window return false. Expired ids are
 * dropped lazily, whenever an id is checked or the entries are counted.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeliveryEventDedupeManager {
    private final MailboxGUIDiscBridgePlugin plugin;
    private final Map<String, Long> processedEventIds = new ConcurrentHashMap<>();

    public DeliveryEventDedupeManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean shouldProcess(String eventId) {
        if (eventId == null || eventId.isBlank()) {
            return true;
        }
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isDuplicateProtectionEnabled()) {
            return true;
        }

        pruneExpired();
        // The expiry is now plus the configured minutes in milliseconds, so 10 minutes gives now +
        // 600,000.
        long expiresAt = System.currentTimeMillis()
                + (plugin.getConfigManager().getDuplicateProtectionRememberMinutes() * 60_000L);
        // putIfAbsent is atomic, so when two threads race on one id only one of them gets true; a
        // repeat does not push the first expiry later.
        return processedEventIds.putIfAbsent(eventId, expiresAt) == null;
    }

    public int getTrackedEventCount() {
        pruneExpired();
        return processedEventIds.size();
    }

    public void clear() {
        processedEventIds.clear();
    }

    private void pruneExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = processedEventIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() == null || entry.getValue() <= now) {
                iterator.remove();
            }
        }
    }
}
