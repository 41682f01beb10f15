/*
 * Queues Discord DMs to the recipients of an admin mass mail and sends them one at a time on the
 * Bukkit scheduler. Enqueue derives a per-recipient individual context, keeps only recipients the
 * decision service allows, applies the recipient limit and starts the chain if it is idle. Each
 * send's callback either schedules a retry or moves to the next job, so only one send is pending
 * at a time. clearQueue cancels the pending task and bumps a generation counter so callbacks from
 * sends already under way stop the chain.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitTask;

public final class AdminMassDirectMessageQueueManager {

    private final MailboxGUIDiscBridgePlugin plugin;
    private final Queue<QueuedMassDmJob> queue = new ConcurrentLinkedQueue<>();
    /**
     * Reset to null only when the queue drains or is cleared. startQueueIfNeeded relies on this to
     * avoid starting a second chain.
     */
    private BukkitTask activeTask;
    /**
     * Each scheduled send captures this value. A mismatch in its callback means the queue was
     * cleared after that send was scheduled.
     */
    private int queueGeneration;

    public AdminMassDirectMessageQueueManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void enqueueMassDirectMessages(MailNotificationContext massContext, List<UUID> recipientUuids) {
        if (massContext == null || recipientUuids == null || recipientUuids.isEmpty()) {
            return;
        }
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isAdminMassDirectMessagesEnabled()) {
            return;
        }

        List<QueuedMassDmJob> eligibleJobs = buildEligibleJobs(massContext, recipientUuids);
        if (eligibleJobs.isEmpty()) {
            return;
        }

        // Over the limit, channel_only (in any case) drops every DM for this mail. Any other
        // setting keeps the first maxEligible jobs, so 150 eligible with a limit of 100 queues the
        // first 100.
        int maxEligible = plugin.getConfigManager().getAdminMassDirectMessagesMaxEligibleRecipients();
        if (eligibleJobs.size() > maxEligible) {
            if ("channel_only".equalsIgnoreCase(plugin.getConfigManager().getAdminMassDirectMessagesOverLimitBehavior())) {
                plugin.getLogger().info("Admin mass mail DMs skipped because eligible recipients ("
                        + eligibleJobs.size() + ") exceeded the configured limit (" + maxEligible + "). Channel notice only.");
                return;
            }
            eligibleJobs = new ArrayList<>(eligibleJobs.subList(0, maxEligible));
        }

        queue.addAll(eligibleJobs);
        startQueueIfNeeded();
    }

    public int getQueuedJobCount() {
        return queue.size();
    }

    public void shutdown() {
        clearQueue();
    }

    public void clearQueue() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        queueGeneration++;
        queue.clear();
    }

    private List<QueuedMassDmJob> buildEligibleJobs(MailNotificationContext massContext, List<UUID> recipientUuids) {
        List<QueuedMassDmJob> jobs = new ArrayList<>();
        for (UUID recipientUuid : recipientUuids) {
            if (recipientUuid == null) {
                continue;
            }

            // Falls back to the UUID string when no known name exists, so the recipient name is
            // never blank.
            String recipientName = plugin.getPlayerPreferenceManager().getKnownPlayerName(recipientUuid);
            MailNotificationContext individualContext = MailNotificationContext.individual(
                    recipientUuid,
                    recipientName == null || recipientName.isBlank() ? recipientUuid.toString() : recipientName,
                    null,
                    massContext.getSenderName(),
                    massContext.getOrigin(),
                    massContext.getMailType(),
                    massContext.getCodPrice(),
                    massContext.getCodPriceText(),
                    massContext.getMoneyAmount(),
                    massContext.getExpirationTimestampMillis(),
                    resolveRecipientOnlineOverride(recipientUuid)
            );

            // Eligibility is decided here at enqueue time, and sendIndividualMailNotification asks
            // the decision service again when the job runs.
            NotificationDecision decision = plugin.getNotificationDecisionService().decideIndividual(individualContext);
            if (!decision.isAllowed()) {
                continue;
            }

            jobs.add(new QueuedMassDmJob(individualContext, 0));
        }
        return jobs;
    }

    private Boolean resolveRecipientOnlineOverride(UUID recipientUuid) {
        // No override is supplied; the decision service handles the recipient's online state itself.
        return null;
    }

    private void startQueueIfNeeded() {
        if (activeTask != null) {
            return;
        }
        runNext();
    }

    /**
     * Turning mass DMs off in config while jobs wait clears the whole queue at the next step.
     */
    private void runNext() {
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isAdminMassDirectMessagesEnabled()) {
            clearQueue();
            return;
        }

        QueuedMassDmJob job = queue.poll();
        if (job == null) {
            activeTask = null;
            return;
        }

        // Seconds become ticks at 20 per second, with a minimum of one second, so 3 gives 60 ticks
        // and 0 gives 20. With the queue disabled, jobs still go one by one but only one tick
        // apart.
        long delayTicks = Math.max(1, plugin.getConfigManager().getAdminMassDirectMessageDelaySeconds()) * 20L;
        if (!plugin.getConfigManager().isAdminMassDirectMessageQueueEnabled()) {
            delayTicks = 1L;
        }

        int generation = queueGeneration;
        activeTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getDiscordNotificationService()
                .sendIndividualMailNotification(job.context(), success -> {
                    if (generation != queueGeneration) {
                        return;
                    }
                    // attempts counts the retries already made. With max retries 2, a job is sent
                    // up to three times before the chain moves on.
                    if (!success && job.attempts() < plugin.getConfigManager().getAdminMassDirectMessageMaxRetries()) {
                        retryLater(job);
                        return;
                    }
                    runNext();
                }), delayTicks);
    }

    /**
     * After the retry delay the job goes to the tail of the queue with one more attempt. runNext
     * then applies the normal send delay again, so other recipients may go first.
     */
    private void retryLater(QueuedMassDmJob job) {
        long retryDelayTicks = Math.max(1, plugin.getConfigManager().getAdminMassDirectMessageRetryDelaySeconds()) * 20L;
        activeTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            queue.add(new QueuedMassDmJob(job.context(), job.attempts() + 1));
            runNext();
        }, retryDelayTicks);
    }

    private record QueuedMassDmJob(MailNotificationContext context, int attempts) {
    }
}
