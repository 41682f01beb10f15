/*
 * Keeps Discord notifications in a YAML queue on disk so they survive restarts and are retried
 * within limits. submit derives a key, stores a Job in pending, saves the file and makes a first
 * attempt; a timer runs drain every 100 ticks to restart due jobs, at most ten per run. Each
 * attempt resolves the Discord id for direct messages, rechecks policy, counts and saves the
 * attempt, then sends; the result either leaves the job for a later retry or calls finish, which
 * moves it into completed for 24 hours and notifies callback, stats and waiters. The pending,
 * completed, inFlight and waiters maps and the writable flag are shared state, and any failed read
 * or write clears writable, which stops further sending.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class NotificationOutbox {
    /**
     * Cap on queued jobs: submit refuses new work at this size, and load treats a file holding
     * more than this as invalid.
     */
    private static final int MAX_PENDING = 10_000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; it is both the age at which a pending job is given up
     * and how long a finished result is remembered.
     */
    private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
    /**
     * Attempt limit for ordinary jobs; mass direct messages use the configured retries plus one
     * instead.
     */
    private static final int MAX_ATTEMPTS = 4;
    private final MailboxGUIDiscBridgePlugin plugin; private final Path file;
    /**
     * Insertion order is kept, so drain visits the oldest jobs first and the file lists them in
     * submission order.
     */
    private final Map<String, Job> pending = new LinkedHashMap<>();
    /**
     * Outcome and expiry of finished keys; a repeat submit of the same key is answered from here
     * instead of sending again.
     */
    private final Map<String, Completion> completed = new HashMap<>();
    /**
     * inFlight marks keys with an attempt under way so drain and repeat submits cannot start a
     * second send; waiters holds callbacks from duplicate submits until the job finishes.
     */
    private final Set<String> inFlight = new HashSet<>(); private final Map<String, List<java.util.function.Consumer<Boolean>>> waiters = new HashMap<>();
    /**
     * Cleared by any failed load or save and never set back in this class; while false, save
     * writes nothing, attempt returns early and submit rejects new work.
     */
    private boolean writable = true;
    NotificationOutbox(MailboxGUIDiscBridgePlugin plugin) {
        // The file is loaded before the timer is scheduled, so the first drain already sees jobs
        // saved by an earlier run.
        this.plugin = plugin; this.file = plugin.getDataFolder().toPath().resolve("data/notification-outbox.yml"); load();
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::drain, 100L, 100L);
    }
    void submit(MailNotificationContext context, boolean channel, List<String> lines, String target, java.util.function.Consumer<Boolean> callback) {
        // The lines joined with newlines must be non-blank and at most 2000 characters; a rejected
        // message is reported false without touching the queue.
        String text = String.join("\n", lines); if (text.isBlank() || text.length() > 2000) { plugin.getLogger().warning("Discord notification rejected: rendered content must contain 1-2000 characters."); callback.accept(false); return; }
        // A blank notification id gets a random key and is never deduplicated; otherwise the key
        // is a name-based UUID of id, channel flag and target, such as "n1:false:123", so the same
        // notification to the same target always gets the same key.
        String key = context.getNotificationId().isBlank() ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes((context.getNotificationId() + ":" + channel + ":" + target).getBytes(StandardCharsets.UTF_8)).toString();
        // Finished within the last 24 hours: the stored outcome is returned and nothing is sent.
        if (completed.containsKey(key)) { callback.accept(completed.get(key).success()); return; }
        // Same key still queued: the callback is parked and runs when that job finishes, up to 8
        // per key; later callbacks are not kept.
        if (pending.containsKey(key)) { if (callback != null && waiters.computeIfAbsent(key, ignored -> new ArrayList<>()).size() < 8) waiters.get(key).add(callback); return; }
        if (!writable || pending.size() >= MAX_PENDING) { plugin.getLogger().severe("Discord outbox unavailable or full; notification was not sent."); callback.accept(false); return; }
        // A new job has zero attempts and a next-attempt time of 0, so it is due at once; the
        // lines are copied, so later changes by the caller do not reach the queue.
        Job job = new Job(channel, target, List.copyOf(lines), context.getRecipientUuid(), context.getSenderUuid(), context.isAdminLikeMail(), context.hasPlayerSender(), System.currentTimeMillis(), 0, 0L, callback, context.isMassDirectMessage());
        // The job is on disk before the first send; if that save fails the job is dropped,
        // reported false, and writable is now false too.
        pending.put(key, job); if (!save()) { pending.remove(key); callback.accept(false); return; } attempt(key, job);
    }
    int getPendingCount() { return pending.size(); }
    /**
     * Expired completion records go first. A copy of the entries is iterated because attempt can
     * reach finish, which removes from pending. Jobs in flight or not yet due are skipped, and a
     * job that attempt turns away early still counts toward the ten.
     */
    private void drain() { completed.values().removeIf(value -> value.until() < System.currentTimeMillis()); int sent = 0; for (Map.Entry<String, Job> entry : List.copyOf(pending.entrySet())) { if (sent >= 10) break; Job job = entry.getValue(); if (!inFlight.contains(entry.getKey()) && job.nextAttempt <= System.currentTimeMillis()) { attempt(entry.getKey(), job); sent++; } } }
    private void attempt(String key, Job job) {
        // With dispatch unavailable the job is left unmarked, so a later drain tries again.
        if (!plugin.getEditionFeatures().isNotificationDispatchAvailable()) return;
        // inFlight.add returns false when this key already has an attempt running, which blocks a
        // second concurrent send.
        if (!plugin.isEnabled() || !writable || !inFlight.add(key)) return;
        // Jobs older than 24 hours, or with their attempt limit used, end as failed without
        // another send.
        if (System.currentTimeMillis() - job.created > MAX_AGE || job.attempts >= attemptLimit(job)) { finish(key, job, false); return; }
        // Direct messages resolve the recipient's current Discord id asynchronously first; channel
        // jobs need no id.
        if (!job.channel) plugin.getDiscordSrvHook().getDiscordIdAsync(job.recipient, id -> attemptResolved(key, job, id));
        else attemptResolved(key, job, null);
    }
    private void attemptResolved(String key, Job job, String discordId) {
        // The lookup may return after the plugin was disabled or the job finished or was replaced,
        // so this same Job must still be pending and in flight before anything is sent.
        if (!plugin.isEnabled() || pending.get(key) != job || !inFlight.contains(key)) return;
        // Dispatch switched off meanwhile: the in-flight mark is released without counting an
        // attempt.
        if (!plugin.getEditionFeatures().isNotificationDispatchAvailable()) {
            inFlight.remove(key);
            return;
        }
        // A policy check that throws, such as the decision service's unavailable states, is not a
        // failure: the attempt count stays, and the job is saved with a 30-second wait.
        try { if (!stillAllowed(job, discordId)) { finish(key, job, false); return; } }
        catch (RuntimeException exception) { inFlight.remove(key); job.nextAttempt = System.currentTimeMillis() + 30_000L; save(); plugin.getLogger().warning("Discord notification policy lookup unavailable; retry retained: id=" + key); return; }
        // The attempt is counted and the next retry time saved before sending, so a crash during
        // the send still counts it; if that save fails, nothing is sent.
        job.attempts++; job.nextAttempt = System.currentTimeMillis() + retryDelayMillis(
                job.massDirectMessage, job.massDirectMessage
                ? plugin.getConfigManager().getAdminMassDirectMessageRetryDelaySeconds() : 30, job.attempts); if (!save()) { inFlight.remove(key); return; }
        // A failure with attempts left only releases inFlight, and drain retries once nextAttempt
        // passes; success, or failure on the last allowed attempt, finishes the job. For an
        // ordinary job, failures after attempts 1 to 3 retry and a failure after attempt 4 ends
        // it.
        java.util.function.Consumer<Boolean> result = success -> { if (!success && job.attempts < attemptLimit(job)) { inFlight.remove(key); save(); plugin.getLogger().warning("Discord notification retry scheduled: id=" + key + ", attempt=" + job.attempts); } else finish(key, job, success); };
        // The same key always yields the same nonce, so every retry of a job passes an identical
        // value; a thrown transport error goes through the same result path as a failed send.
        try { if (job.channel) plugin.getDiscordMessageService().sendChannelMessage(job.target, job.lines, nonce(key), result); else plugin.getDiscordMessageService().sendDirectMessage(job.target, job.lines, nonce(key), result); }
        catch (RuntimeException exception) { plugin.getLogger().warning("Discord notification transport failed: " + exception.getClass().getSimpleName()); result.accept(false); }
    }
    private boolean stillAllowed(Job job, String discordId) {
        // Channel jobs stay allowed only while the mass mail channel is enabled and its configured
        // id still equals the stored target.
        if (job.channel) return plugin.getConfigManager().isAdminMassMailChannelEnabled() && job.target.equals(plugin.getConfigManager().getAdminMassMailChannelId());
        if (job.massDirectMessage && !plugin.getConfigManager().isAdminMassDirectMessagesEnabled()) return false;
        if (job.recipient == null || !plugin.getConfigManager().isDirectMessagesEnabled()) return false;
        // The context is rebuilt from stored flags with blank names and type PACKAGE; origin is
        // ADMIN if admin is set, else PLAYER if the sender was a player, else SYSTEM.
        MailNotificationContext context = MailNotificationContext.individual(job.recipient, "", job.sender, "", job.admin ? BridgeMailOrigin.ADMIN : job.playerSender ? BridgeMailOrigin.PLAYER : BridgeMailOrigin.SYSTEM, BridgeMailType.PACKAGE, null, null)
                .withMassDirectMessage(job.massDirectMessage);
        // An enricher, when present, may replace the context; a null result keeps the rebuilt one.
        NotificationContextEnricher enricher = plugin.getEditionFeatures().getNotificationContextEnricher();
        if (enricher != null) {
            MailNotificationContext enriched = enricher.enrich(context);
            if (enriched != null) context = enriched;
        }
        NotificationDecision decision = plugin.getNotificationDecisionService().decideIndividual(context, discordId);
        // The newly resolved id must still equal the stored target, so a recipient now linked to
        // another Discord account stops the job.
        return decision.isAllowed() && job.target.equals(decision.getDiscordUserId());
    }
    /**
     * The key is remembered for 24 hours so a repeat submit gets this outcome. A job's own
     * callback takes the result; jobs loaded from disk have none, so their result goes to the mass
     * or individual statistics instead. Parked waiter callbacks run last.
     */
    private void finish(String key, Job job, boolean success) { inFlight.remove(key); pending.remove(key); completed.put(key, new Completion(System.currentTimeMillis() + MAX_AGE, success)); save(); if (!success) plugin.getLogger().warning("Discord notification stopped: id=" + key + ", attempts=" + job.attempts + " (retry limit, age limit, or changed recipient policy)."); if (job.callback != null) job.callback.accept(success); else if (job.channel) { if (success) plugin.getNotificationStatsManager().recordMassDelivered(); else plugin.getNotificationStatsManager().recordMassFailed(); } else { if (success) plugin.getNotificationStatsManager().recordIndividualDelivered(); else plugin.getNotificationStatsManager().recordIndividualFailed(); } List<java.util.function.Consumer<Boolean>> callbacks = waiters.remove(key); if (callbacks != null) callbacks.forEach(callback -> callback.accept(success)); }
    /**
     * A missing file means an empty queue. A completion entry may be a section with until and
     * success or a bare number, read as the expiry with success false; expired ones are dropped.
     * Each pending key must parse as a UUID, and each job needs only string lines of 1 to 2000
     * characters, a target, a positive created time and non-negative counters. Any error clears
     * both maps and writable, so sending stays off and save never overwrites the file.
     */
    private void load() { if (!Files.exists(file)) return; try { YamlConfiguration config = new YamlConfiguration(); config.load(file.toFile()); ConfigurationSection completedSection = config.getConfigurationSection("completed"); if (config.contains("completed") && completedSection == null) throw new IOException("Invalid outbox completion section"); if (completedSection != null) for (String key : completedSection.getKeys(false)) { ConfigurationSection value = completedSection.getConfigurationSection(key); long until = value == null ? completedSection.getLong(key) : value.getLong("until"); if (until > System.currentTimeMillis()) completed.put(key, new Completion(until, value != null && Boolean.TRUE.equals(value.get("success")))); } ConfigurationSection section = config.getConfigurationSection("pending"); if (config.contains("pending") && section == null) throw new IOException("Invalid outbox pending section"); if (section != null) for (String key : section.getKeys(false)) { ConfigurationSection value = section.getConfigurationSection(key); if (value == null || pending.size() >= MAX_PENDING) throw new IOException("Invalid or oversized outbox"); UUID.fromString(key); List<?> rawLines = value.getList("lines"); List<String> lines = value.getStringList("lines"); String text = String.join("\n", lines); if (rawLines == null || rawLines.stream().anyMatch(line -> !(line instanceof String)) || text.isBlank() || text.length() > 2000 || value.getString("target", "").isBlank() || value.getLong("created") <= 0L || value.getInt("attempts") < 0 || value.getLong("next-attempt") < 0L) throw new IOException("Invalid outbox job"); pending.put(key, new Job(value.getBoolean("channel"), value.getString("target", ""), lines, uuid(value.getString("recipient")), uuid(value.getString("sender")), value.getBoolean("admin"), value.getBoolean("player-sender"), value.getLong("created"), value.getInt("attempts"), value.getLong("next-attempt"), null, value.getBoolean("mass-direct-message", false))); } } catch (Exception exception) { writable = false; pending.clear(); completed.clear(); plugin.getLogger().severe("Cannot read Discord outbox; preserved file and disabled sending (" + exception.getClass().getSimpleName() + ")."); } }
    /**
     * The whole state is rewritten on every call, completed entries first, then every pending job.
     */
    private boolean save() { if (!writable) return false; YamlConfiguration config = new YamlConfiguration(); completed.forEach((key, value) -> { config.set("completed." + key + ".until", value.until()); config.set("completed." + key + ".success", value.success()); });
        // The YAML goes to a .tmp sibling that is forced to storage and then moved over the real
        // file, atomically where the file system allows. Any IO error clears writable and suspends
        // sending.
        pending.forEach((key, job) -> { String path = "pending." + key + "."; config.set(path + "channel", job.channel); config.set(path + "target", job.target); config.set(path + "lines", job.lines); config.set(path + "recipient", job.recipient == null ? null : job.recipient.toString()); config.set(path + "sender", job.sender == null ? null : job.sender.toString()); config.set(path + "admin", job.admin); config.set(path + "player-sender", job.playerSender); config.set(path + "mass-direct-message", job.massDirectMessage); config.set(path + "created", job.created); config.set(path + "attempts", job.attempts); config.set(path + "next-attempt", job.nextAttempt); }); try { Files.createDirectories(file.getParent()); Path temp = file.resolveSibling(file.getFileName() + ".tmp"); try (FileChannel output = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) { ByteBuffer bytes = ByteBuffer.wrap(config.saveToString().getBytes(StandardCharsets.UTF_8)); while (bytes.hasRemaining()) output.write(bytes); output.force(true); } try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); } return true; } catch (IOException exception) { writable = false; plugin.getLogger().severe("Cannot persist Discord outbox; sending suspended (" + exception.getClass().getSimpleName() + ")."); return false; } }
    /**
     * Null or blank stored ids become null; other text must be a valid UUID or loading fails.
     */
    private UUID uuid(String value) { return value == null || value.isBlank() ? null : UUID.fromString(value); }
    /**
     * The upper 64 bits of the key UUID as an unsigned decimal string.
     */
    private String nonce(String key) { return Long.toUnsignedString(UUID.fromString(key).getMostSignificantBits()); }
    private record Completion(long until, boolean success) {}
    /**
     * Mass direct messages read the configured retry count; other jobs pass 0, which the static
     * method ignores.
     */
    private int attemptLimit(Job job) { return attemptLimit(job.massDirectMessage, job.massDirectMessage
            ? plugin.getConfigManager().getAdminMassDirectMessageMaxRetries() : 0); }
    /**
     * Mass direct messages get the configured retries plus the first try, with negatives taken as
     * 0 and the sum formed in long and capped at Integer.MAX_VALUE: 3 gives 4. Other jobs get 4.
     */
    static int attemptLimit(boolean massDirectMessage, int configuredRetries) {
        return massDirectMessage ? (int) Math.min(Integer.MAX_VALUE, Math.max(0, configuredRetries) + 1L)
                : MAX_ATTEMPTS;
    }
    /**
     * Mass direct messages wait the configured seconds, at least 1: 0 gives 1000 ms. Others double
     * from 30 s, capped at the fourth step: attempt 1 gives 30000, 2 gives 60000, 3 gives 120000,
     * 4 and later 240000 ms.
     */
    static long retryDelayMillis(boolean massDirectMessage, int configuredSeconds, int attempt) {
        return massDirectMessage ? Math.max(1L, configuredSeconds) * 1_000L
                : 30_000L << Math.max(0, Math.min(3, attempt - 1));
    }
    /**
     * Only attempts and nextAttempt change after creation; the shorter constructor sets
     * massDirectMessage to false, and jobs read from disk have a null callback.
     */
    private static final class Job { final boolean channel; final String target; final List<String> lines; final UUID recipient, sender; final boolean admin, playerSender, massDirectMessage; final long created; int attempts; long nextAttempt; final java.util.function.Consumer<Boolean> callback; Job(boolean channel, String target, List<String> lines, UUID recipient, UUID sender, boolean admin, boolean playerSender, long created, int attempts, long nextAttempt, java.util.function.Consumer<Boolean> callback) { this(channel, target, lines, recipient, sender, admin, playerSender, created, attempts, nextAttempt, callback, false); } Job(boolean channel, String target, List<String> lines, UUID recipient, UUID sender, boolean admin, boolean playerSender, long created, int attempts, long nextAttempt, java.util.function.Consumer<Boolean> callback, boolean massDirectMessage) { this.channel=channel; this.target=target; this.lines=lines; this.recipient=recipient; this.sender=sender; this.admin=admin; this.playerSender=playerSender; this.massDirectMessage=massDirectMessage; this.created=created; this.attempts=attempts; this.nextAttempt=nextAttempt; this.callback=callback; } }
}
