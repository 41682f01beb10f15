/*
 * Keeps a Redis subscription open on the MailboxGUI network channel from a background daemon
 * thread. When a subscription ends, it waits a delay and reconnects. Each message it receives is
 * handed to the server's main thread. There, payload fields are read with a small regex reader and
 * only delivered-mail and mass-mail events go through. Repeated event ids are dropped, and each
 * remaining delivery becomes a notification context for the Discord notification service; mass
 * deliveries also queue per-recipient DMs. The running flag and the current client are volatile
 * because the main thread and the subscriber thread both read and write them.
 */
package com.telvetor.mguidiscbridge.network;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.notification.BridgeMailOrigin;
import com.telvetor.mguidiscbridge.notification.BridgeMailType;
import com.telvetor.mguidiscbridge.notification.MailNotificationContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Takes every MailboxGUI network delivery from Redis in NETWORK_NODE mode and
 * sends its Discord notifications on this backend.
 */
public final class NetworkNodeNotificationManager {

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Built anew on each start and read by both the subscribe loop and the payload handler.
     */
    private MailboxGuiNetworkAccess networkAccess;
    /**
     * Cleared by shutdown, or when scheduling onto the main thread fails; the loop and
     * handlePayload both stop once it is false.
     */
    private volatile boolean running;
    /**
     * Holds the client the loop is using right now, so shutdown on another thread can close it and
     * end the blocking subscription.
     */
    private volatile DiscBridgeRedisSubscriberClient client;
    private Thread subscriberThread;

    public NetworkNodeNotificationManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns at once outside network node mode or when already running, so a second call never
     * starts a second subscriber thread.
     */
    public void start() {
        if (!plugin.isNetworkNodeMode() || running) {
            return;
        }

        networkAccess = new MailboxGuiNetworkAccess(plugin.getMailboxGuiPlugin());
        running = true;
        subscriberThread = new Thread(this::subscribeLoop, "MailboxGUI-DiscBridge network node");
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        subscriberThread.setDaemon(true);
        subscriberThread.start();
        plugin.getLogger().info("Network node " + networkAccess.getServerDisplayName() + " (" + networkAccess.getServerId()
                + ") listens to MailboxGUI channel " + networkAccess.getRedisNetworkChannel() + ".");
    }

    /**
     * running is cleared before the client is closed, so the IOException that the close causes in
     * the loop ends it quietly instead of logging and reconnecting. The interrupt wakes the loop
     * if it is sleeping between attempts.
     */
    public void shutdown() {
        running = false;
        closeClient(client);
        client = null;

        if (subscriberThread != null) {
            subscriberThread.interrupt();
            subscriberThread = null;
        }
    }

    /**
     * Stops the old thread and starts a new one with a fresh network access, so changed Redis
     * settings take effect.
     */
    public void reload() {
        shutdown();
        start();
    }

    private void subscribeLoop() {
        while (running && !Thread.currentThread().isInterrupted()) {
            // The client is published before running is checked again below, so a shutdown that
            // closed the previous client is still seen here.
            DiscBridgeRedisSubscriberClient current = new DiscBridgeRedisSubscriberClient(networkAccess);
            client = current;

            // Covers a shutdown that ran between the loop test and the assignment above: that
            // shutdown closed an older client or null, not this one, so it is closed here.
            if (!running || Thread.currentThread().isInterrupted()) {
                closeClient(current);
                return;
            }

            try {
                current.connectAndSubscribe(this::onPayload);
            } catch (IOException exception) {
                // After shutdown the failure is the expected result of closing the client, so the
                // loop ends without a warning.
                if (!running || Thread.currentThread().isInterrupted()) {
                    return;
                }

                plugin.getLogger().warning("MailboxGUI network subscription failed (" + exception.getMessage()
                        + "). Reconnecting in " + networkAccess.getRedisReconnectDelaySeconds() + " second(s).");
            } finally {
                // Runs whether the subscription ended normally or failed, so every attempt's
                // connection is released before the next.
                closeClient(current);
            }

            try {
                // The delay is clamped to at least one second: a configured 0 or -5 gives 1000 ms,
                // so a failing server is not retried in a tight loop.
                Thread.sleep(Math.max(1, networkAccess.getRedisReconnectDelaySeconds()) * 1000L);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * Accepts null because shutdown can run before the loop has created its first client.
     */
    private void closeClient(DiscBridgeRedisSubscriberClient target) {
        if (target == null) {
            return;
        }

        try {
            target.close();
        } catch (IOException ignored) {
            // The subscription is over either way.
        }
    }

    /**
     * Called on the subscriber thread. runTask moves the work to the main thread, where the
     * plugin's services are used. Bukkit's scheduler throws when the plugin is disabled, and
     * clearing running then stops reconnecting after this subscription ends.
     */
    private void onPayload(String payload) {
        try {
            Bukkit.getScheduler().runTask(plugin, () -> handlePayload(payload));
        } catch (RuntimeException disabled) {
            running = false;
        }
    }

    private void handlePayload(String payload) {
        // A payload with no event field yields an empty string, which matches neither event name
        // and is ignored.
        String event = jsonString(payload, "event");
        boolean mass = event.equals("MailboxMassMailDeliveredEvent");
        // running is checked again because this task may run after shutdown was called.
        if (!running || (!mass && !event.equals("MailboxMailDeliveredEvent"))) {
            return;
        }

        // A missing eventId reaches the dedupe manager as an empty string.
        if (plugin.getDeliveryEventDedupeManager() != null
                && !plugin.getDeliveryEventDedupeManager().shouldProcess(jsonString(payload, "eventId"))) {
            return;
        }

        // Names must match a constant exactly, case included. A missing field gives an empty name,
        // which Enum.valueOf rejects, so the result is null.
        BridgeMailOrigin origin = valueOf(BridgeMailOrigin.class, jsonString(payload, "origin"));
        BridgeMailType type = valueOf(BridgeMailType.class, jsonString(payload, "deliveryType"));
        if (origin == null || type == null) {
            plugin.getLogger().warning("Skipped MailboxGUI network delivery because origin or delivery type was unsupported.");
            return;
        }

        // Admin-like mail that is part of a mass delivery is handled by the mass delivery payload instead.
        if (!mass && jsonString(payload, "partOfMassDelivery").equals("true") && origin.isAdminLike()) {
            return;
        }

        // A blank text is passed on as null in both branches below.
        String codPriceText = jsonString(payload, "codPriceText");

        if (mass) {
            List<UUID> recipients = new ArrayList<>();
            // Entries that are not valid UUIDs are dropped, including the single empty entry from
            // a missing field. For example, "valid-uuid,,junk" gives one recipient, and that count
            // is what the channel notice uses.
            for (String recipient : jsonString(payload, "recipientUuids").split(",")) {
                UUID recipientUuid = toUuid(recipient);
                if (recipientUuid != null) {
                    recipients.add(recipientUuid);
                }
            }

            MailNotificationContext context = MailNotificationContext.adminMass(
                    jsonString(payload, "senderName"),
                    origin,
                    type,
                    recipients.size(),
                    toBigDecimal(jsonString(payload, "codPrice")),
                    codPriceText.isBlank() ? null : codPriceText,
                    toBigDecimal(jsonString(payload, "moneyAmount"))
            );

            // The send result is not used.
            plugin.getDiscordNotificationService().sendAdminMassMailNotification(context, success -> {
            });
            plugin.getAdminMassDirectMessageQueueManager().enqueueMassDirectMessages(context, recipients);
            return;
        }

        // May be null when the field is missing or malformed; it is passed on as is.
        UUID recipientUuid = toUuid(jsonString(payload, "recipientUuid"));
        MailNotificationContext context = MailNotificationContext.individual(
                recipientUuid,
                jsonString(payload, "recipientName"),
                toUuid(jsonString(payload, "senderUuid")),
                jsonString(payload, "senderName"),
                origin,
                type,
                toBigDecimal(jsonString(payload, "codPrice")),
                codPriceText.isBlank() ? null : codPriceText,
                toBigDecimal(jsonString(payload, "moneyAmount")),
                networkAccess.isPlayerOnline(recipientUuid)
        );

        plugin.getDiscordNotificationService().sendIndividualMailNotification(context, success -> {
        });
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Surrounding whitespace is trimmed first; anything else UUID.fromString rejects gives null.
     */
    private static UUID toUuid(String value) {
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Only positive amounts are kept: "12.50" gives 12.50, while "0", "-3", "" and "abc" all give
     * null.
     */
    private static BigDecimal toBigDecimal(String value) {
        try {
            BigDecimal amount = new BigDecimal(value.trim());
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Finds the first "key": "value" pair anywhere in the text, ignoring nesting. The quotes
     * around the key keep "event" from matching "eventId". Only string values match, so numbers,
     * booleans and null give "". Only \" and \\ are unescaped, and the result is trimmed. For
     * example, {"codPrice": " 5 "} read with codPrice gives "5".
     */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }

        return matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\").trim();
    }
}
