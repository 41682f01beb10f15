/*
 * Resolves a Minecraft player's UUID to the linked Discord ID through DiscordSRV's account link
 * manager, trying several lookups in turn. getDiscordId tries the manager's normal lookup, then
 * its cached lookup, then this class's own map of recently confirmed IDs, and off the main thread
 * finally a bypass-cache lookup. getDiscordIdAsync runs that synchronous path first and, only when
 * it finds nothing, does the bypass lookup on an async task and delivers the result to the
 * callback on the main thread. Every successful lookup refreshes the shared per-player timestamped
 * entry, which both threads read and write.
 */
package com.telvetor.mguidiscbridge.discord;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public final class DiscordSrvHook {

    /**
     * 5 * 60 * 1000 = 300,000 ms, so a confirmed ID is served from the map for five minutes after
     * it was last stored.
     */
    private static final long CONFIRMED_LINK_CACHE_MILLIS = 5 * 60 * 1000L;

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * A concurrent map because entries are written both from scheduler async tasks and from the
     * main thread.
     */
    private final Map<UUID, CachedDiscordId> confirmedDiscordIds = new ConcurrentHashMap<>();

    public DiscordSrvHook(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * All three checks are needed before any DiscordSRV.getPlugin() call below: the plugin
     * reference exists, it is enabled, and DiscordSRV's static instance is set.
     */
    public boolean isAvailable() {
        return plugin.getDiscordSrvPlugin() != null
                && plugin.getDiscordSrvPlugin().isEnabled()
                && DiscordSRV.getPlugin() != null;
    }

    public boolean isLinked(UUID playerUuid) {
        return getDiscordId(playerUuid) != null;
    }

    /**
     * Returns null when DiscordSRV is unavailable, the UUID is null or no link is found; lookup
     * RuntimeExceptions are caught, so callers never see them.
     */
    public String getDiscordId(UUID playerUuid) {
        if (!isAvailable() || playerUuid == null) {
            return null;
        }

        AccountLinkManager accountLinkManager = DiscordSRV.getPlugin().getAccountLinkManager();
        if (accountLinkManager == null) {
            return null;
        }

        try {
            String discordId = sanitizeDiscordId(accountLinkManager.getDiscordId(playerUuid));
            if (discordId != null) {
                rememberConfirmedDiscordId(playerUuid, discordId);
                return discordId;
            }
        } catch (RuntimeException exception) {
            // A failed live lookup is only logged and the method moves on to the manager's cached
            // lookup.
            plugin.getLogger().warning("DiscordSRV account link lookup failed for " + playerUuid + ": " + exception.getMessage());
        }

        try {
            String cachedDiscordId = sanitizeDiscordId(accountLinkManager.getDiscordIdFromCache(playerUuid));
            if (cachedDiscordId != null) {
                rememberConfirmedDiscordId(playerUuid, cachedDiscordId);
                return cachedDiscordId;
            }
        } catch (RuntimeException ignored) {
            // Fall through to the remaining lookups.
        }

        // The local map is read only after both manager lookups come back empty, so a live result
        // always overwrites it.
        String confirmedDiscordId = getConfirmedDiscordId(playerUuid);
        if (confirmedDiscordId != null) {
            return confirmedDiscordId;
        }

        // The bypass lookup runs only when the caller is off the server's main thread; on the main
        // thread the method returns null here and leaves that lookup to getDiscordIdAsync's
        // background task.
        if (!Bukkit.isPrimaryThread()) {
            return getDiscordIdBypassCache(playerUuid);
        }

        return null;
    }

    /**
     * A null callback means no lookup at all. When an ID is found at once the callback runs on the
     * caller's thread; otherwise it runs later on the main thread, possibly with null.
     */
    public void getDiscordIdAsync(UUID playerUuid, Consumer<String> callback) {
        if (callback == null) {
            return;
        }

        String immediateDiscordId = getDiscordId(playerUuid);
        if (immediateDiscordId != null) {
            callback.accept(immediateDiscordId);
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String discordId = getDiscordIdBypassCache(playerUuid);
            // runTask hands the result back to the main thread so the callback may use the Bukkit
            // API.
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(discordId));
        });
    }

    private String getDiscordIdBypassCache(UUID playerUuid) {
        if (!isAvailable() || playerUuid == null) {
            return null;
        }

        AccountLinkManager accountLinkManager = DiscordSRV.getPlugin().getAccountLinkManager();
        if (accountLinkManager == null) {
            return null;
        }

        try {
            String discordId = sanitizeDiscordId(accountLinkManager.getDiscordIdBypassCache(playerUuid));
            if (discordId != null) {
                rememberConfirmedDiscordId(playerUuid, discordId);
                return discordId;
            }

            // Last resort: scan the whole linked-accounts map, whose keys are Discord IDs and
            // values UUIDs, for the first key mapped to this player; blank keys sanitize to null
            // and are dropped.
            String linkedAccountDiscordId = accountLinkManager.getLinkedAccounts().entrySet().stream()
                    .filter(entry -> playerUuid.equals(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .map(this::sanitizeDiscordId)
                    .filter(value -> value != null)
                    .findFirst()
                    .orElse(null);
            if (linkedAccountDiscordId != null) {
                rememberConfirmedDiscordId(playerUuid, linkedAccountDiscordId);
            }

            return linkedAccountDiscordId;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("DiscordSRV account link bypass lookup failed for " + playerUuid + ": " + exception.getMessage());
            return null;
        }
    }

    private void rememberConfirmedDiscordId(UUID playerUuid, String discordId) {
        if (playerUuid != null && discordId != null && !discordId.isBlank()) {
            confirmedDiscordIds.put(playerUuid, new CachedDiscordId(discordId, System.currentTimeMillis()));
        }
    }

    private String getConfirmedDiscordId(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }

        CachedDiscordId cachedDiscordId = confirmedDiscordIds.get(playerUuid);
        if (cachedDiscordId == null) {
            return null;
        }

        // Strictly greater than: an entry stored at t=0 is still returned at 300,000 ms and
        // removed at 300,001 ms.
        if (System.currentTimeMillis() - cachedDiscordId.cachedAtMillis() > CONFIRMED_LINK_CACHE_MILLIS) {
            confirmedDiscordIds.remove(playerUuid);
            return null;
        }

        return cachedDiscordId.discordId();
    }

    /**
     * Null or whitespace-only input becomes null, so an empty link reads as "not linked"; anything
     * else is trimmed.
     */
    private String sanitizeDiscordId(String discordId) {
        if (discordId == null || discordId.isBlank()) {
            return null;
        }
        return discordId.trim();
    }

    private record CachedDiscordId(String discordId, long cachedAtMillis) {
    }
}
