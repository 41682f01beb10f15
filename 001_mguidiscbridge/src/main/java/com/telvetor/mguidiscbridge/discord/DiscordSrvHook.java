/*
 * Wraps DiscordSRV access: availability and JDA connection checks, plus resolving a Minecraft
 * player UUID to a linked Discord id through DiscordSRV's AccountLinkManager. A lookup calls the
 * manager's getDiscordId first; only when that throws does it fall back, in order, to the
 * manager's cached lookup, to this class's five-minute map of confirmed ids, and, off the server
 * thread only, to the manager's bypass-cache lookup. A non-blank result refreshes the confirmed
 * map, while a normal "no link" answer removes the player's entry. getDiscordIdAsync delivers
 * through BridgeTasks.runSync, running the bypass lookup on a Bukkit async task when the immediate
 * lookup yields nothing.
 */
package com.telvetor.mguidiscbridge.discord;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.BridgeTasks;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;

/**
 * Thin boundary around DiscordSRV and its JDA instance.
 */
public final class DiscordSrvHook {

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Re-queried on each use instead of cached; the package-private constructor accepts any other
     * supplier.
     */
    private final Supplier<DiscordSRV> runtime;
    /**
     * Last confirmed Discord IDs, used as a fallback when a DiscordSRV lookup
     * fails. Negative results are never cached.
     */
    private static final long CONFIRMED_LINK_CACHE_MILLIS = 5L * 60L * 1000L;
    /**
     * Concurrent because it is written both from the caller's thread and from the async bypass
     * task; entries expire after 5 × 60 × 1000 = 300000 ms, checked only when read.
     */
    private final Map<UUID, CachedDiscordId> confirmedDiscordIds = new ConcurrentHashMap<>();

    public DiscordSrvHook(MailboxGUIDiscBridgePlugin plugin) {
        this(plugin, DiscordSRV::getPlugin);
    }

    DiscordSrvHook(MailboxGUIDiscBridgePlugin plugin, Supplier<DiscordSRV> runtime) {
        this.plugin = plugin;
        this.runtime = runtime;
    }

    /**
     * @return true when DiscordSRV is installed and enabled.
     */
    public boolean isAvailable() {
        // All three conditions must hold, so an installed but disabled DiscordSRV, or one whose
        // instance supplier returns null, counts as unavailable.
        return plugin.getDiscordSrvPlugin() != null
                && plugin.getDiscordSrvPlugin().isEnabled()
                && runtime.get() != null;
    }

    /** @return true when the player has a linked Discord account. */
    public boolean isLinked(UUID playerUuid) {
        // Goes through the full fallback chain, so true can come from a remembered id while
        // DiscordSRV's own lookup is throwing.
        return getDiscordId(playerUuid) != null;
    }

    /**
     * Returns the Discord ID linked to a Minecraft UUID through DiscordSRV.
     *
     * @return Discord ID (numeric snowflake string) or null when DiscordSRV is
     *         absent or no link exists.
     */
    public String getDiscordId(UUID playerUuid) {
        if (!isAvailable() || playerUuid == null) return null;

        AccountLinkManager accountLinkManager = runtime.get().getAccountLinkManager();
        if (accountLinkManager == null) return null;

        return getDiscordId(accountLinkManager, playerUuid);
    }

    /**
     * Package-private overload that runs the fallback chain against any supplied manager, skipping
     * the availability checks.
     */
    String getDiscordId(AccountLinkManager accountLinkManager, UUID playerUuid) {
        try {
            // Sanitizing turns a blank id into null and trims, e.g. " 123 " becomes "123".
            String discordId = sanitizeDiscordId(accountLinkManager.getDiscordId(playerUuid));
            if (discordId != null) {
                rememberConfirmedDiscordId(playerUuid, discordId);
                return discordId;
            }
            // A normal no-link answer evicts the remembered id, so a later failing lookup cannot
            // fall back to it.
            confirmedDiscordIds.remove(playerUuid);
            return null;
        } catch (RuntimeException ex) {
            plugin.getLogger().warning(
                    "DiscordSRV account link lookup failed for "
                            + playerUuid
                            + ": "
                            + ex.getMessage()
            );
            try {
                // First fallback: DiscordSRV's own cached lookup; anything it throws is swallowed.
                String cachedDiscordId = sanitizeDiscordId(
                        accountLinkManager.getDiscordIdFromCache(playerUuid)
                );
                if (cachedDiscordId != null) {
                    rememberConfirmedDiscordId(playerUuid, cachedDiscordId);
                    return cachedDiscordId;
                }
            } catch (RuntimeException ignored) {
                // Fall through to the remaining fallbacks.
            }
            // Second fallback: this class's map, served only within 300000 ms of being stored.
            String confirmedDiscordId = getConfirmedDiscordId(playerUuid);
            if (confirmedDiscordId != null) return confirmedDiscordId;
            // The bypass lookup is only used outside the server thread.
            if (!Bukkit.isPrimaryThread()) {
                // Re-checks availability and fetches the manager again; on the server thread the
                // chain instead ends with null.
                return getDiscordIdBypassCache(playerUuid);
            }
            return null;
        }
    }

    /**
     * @return true when the managed JDA instance is connected.
     */
    public boolean isConnected() {
        if (!isAvailable()) return false;

        JDA jda = runtime.get().getJda();
        // Only the CONNECTED status counts; any other status returns false.
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    public boolean isLinkingAvailable() {
        // Stricter than isAvailable: the link manager must also exist.
        return isAvailable() && runtime.get().getAccountLinkManager() != null;
    }

    /**
     * Resolves the linked Discord ID and delivers it on the server thread,
     * falling back to an asynchronous bypass-cache lookup.
     */
    public void getDiscordIdAsync(UUID playerUuid, Consumer<String> callback) {
        // With a null callback or a disabled plugin nothing is scheduled; the other no-result
        // cases still answer null via runSync.
        if (callback == null || !plugin.isEnabled()) return;
        if (!isAvailable() || playerUuid == null) {
            BridgeTasks.runSync(plugin, () -> callback.accept(null));
            return;
        }
        AccountLinkManager manager = runtime.get().getAccountLinkManager();
        if (manager == null) {
            BridgeTasks.runSync(plugin, () -> callback.accept(null));
            return;
        }
        getDiscordIdAsync(manager, playerUuid, callback);
    }

    void getDiscordIdAsync(AccountLinkManager manager, UUID playerUuid, Consumer<String> callback) {
        // The immediate lookup runs on the caller's thread with its fallbacks; on the server
        // thread its bypass step is skipped, which the async task below makes up for.
        String immediateDiscordId = getDiscordId(manager, playerUuid);
        if (immediateDiscordId != null) {
            BridgeTasks.runSync(plugin, () -> callback.accept(immediateDiscordId));
            return;
        }
        // The bypass lookup runs on a Bukkit async task, and its result, null included, is handed
        // back through BridgeTasks.runSync.
        plugin.getServer().getScheduler().runTaskAsynchronously(
                plugin,
                plugin.getLanguageManager().captureCommandRoot(() -> {
                    String discordId = getDiscordIdBypassCache(manager, playerUuid);
                    BridgeTasks.runSync(
                            plugin,
                            plugin.getLanguageManager().captureCommandRoot(
                                    () -> callback.accept(discordId)
                            )
                    );
                })
        );
    }

    private String getDiscordIdBypassCache(UUID playerUuid) {
        // Used from the synchronous fallback chain, which has only the UUID.
        if (!isAvailable() || playerUuid == null) return null;
        AccountLinkManager manager = runtime.get().getAccountLinkManager();
        if (manager == null) return null;
        return getDiscordIdBypassCache(manager, playerUuid);
    }

    private String getDiscordIdBypassCache(AccountLinkManager manager, UUID playerUuid) {
        try {
            String discordId = sanitizeDiscordId(manager.getDiscordIdBypassCache(playerUuid));
            if (discordId != null) {
                rememberConfirmedDiscordId(playerUuid, discordId);
                return discordId;
            }
            // As in getDiscordId, a clean no-link answer evicts the remembered id.
            confirmedDiscordIds.remove(playerUuid);
            return null;
        } catch (RuntimeException ex) {
            plugin.getLogger().warning(
                    "DiscordSRV account link bypass lookup failed for "
                            + playerUuid
                            + ": "
                            + ex.getMessage()
            );
            // Unlike getDiscordId, a failure here has no further fallback and just yields null.
            return null;
        }
    }

    private void rememberConfirmedDiscordId(UUID playerUuid, String discordId) {
        // Blank ids are not stored, so the map only holds usable ids.
        if (playerUuid == null || discordId == null || discordId.isBlank()) return;
        confirmedDiscordIds.put(
                playerUuid,
                new CachedDiscordId(discordId, System.currentTimeMillis())
        );
    }

    private String getConfirmedDiscordId(UUID playerUuid) {
        if (playerUuid == null) return null;
        CachedDiscordId cachedDiscordId = confirmedDiscordIds.get(playerUuid);
        if (cachedDiscordId == null) return null;
        // Example: stored at t=0 and read at t=300001, the age exceeds 300000, so the entry is
        // removed and null returned; at exactly 300000 it is still served.
        if (System.currentTimeMillis() - cachedDiscordId.cachedAtMillis()
                > CONFIRMED_LINK_CACHE_MILLIS) {
            confirmedDiscordIds.remove(playerUuid);
            return null;
        }
        return cachedDiscordId.discordId();
    }

    private String sanitizeDiscordId(String discordId) {
        // Null and whitespace-only ids both become null, so callers test for null alone.
        if (discordId == null || discordId.isBlank()) return null;
        return discordId.trim();
    }

    /**
     * Pairs an id with the System.currentTimeMillis value taken when it was stored.
     */
    private record CachedDiscordId(String discordId, long cachedAtMillis) {
    }
}
