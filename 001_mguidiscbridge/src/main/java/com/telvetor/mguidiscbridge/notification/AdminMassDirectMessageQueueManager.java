/*
 * Sends per-recipient Discord DMs for an admin mass mail, one at a time. enqueueMassDirectMessages
 * builds an individual context for each recipient, keeps those the decision service allows,
 * applies the configured recipient limit and appends them to a shared queue. runNext polls one
 * job, schedules it after the configured delay and starts the next poll from the send callback, so
 * activeTask stays set while a chain runs. clearQueue cancels the pending task, empties the queue
 * and increments queueGeneration so callbacks from the old chain stop.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitTask;

public final class AdminMassDirectMessageQueueManager {
    private final MailboxGUIDiscBridgePlugin plugin;
    private final Queue<QueuedMassDmJob> queue = new ConcurrentLinkedQueue<>();
    private BukkitTask activeTask;
    /**
     * A send callback continues the chain only while the generation it captured still matches;
     * each clear increments it.
     */
    private int queueGeneration;

    public AdminMassDirectMessageQueueManager(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void enqueueMassDirectMessages(MailNotificationContext massContext, List<UUID> recipientUuids) {
        enqueueMassDirectMessages(massContext, recipientUuids, Map.of());
    }

    public void enqueueMassDirectMessages(
            MailNotificationContext massContext,
            List<UUID> recipientUuids,
            Map<UUID, String> recipientMailIds
    ) {
        // Nothing is queued for a null context, an empty recipient list, missing config or DMs
        // turned off.
        if (massContext == null || recipientUuids == null || recipientUuids.isEmpty()
                || plugin.getConfigManager() == null || !plugin.getConfigManager().isAdminMassDirectMessagesEnabled()) {
            return;
        }
        List<QueuedMassDmJob> eligibleJobs = buildEligibleJobs(massContext, recipientUuids, recipientMailIds);
        if (eligibleJobs.isEmpty()) {
            return;
        }
        int maxEligible = plugin.getConfigManager().getAdminMassDirectMessagesMaxEligibleRecipients();
        // Over the limit, channel_only drops every DM. Any other setting keeps the first
        // maxEligible jobs in recipient order, so 150 eligible with a limit of 100 sends to the
        // first 100.
        if (eligibleJobs.size() > maxEligible) {
            if ("channel_only".equalsIgnoreCase(plugin.getConfigManager().getAdminMassDirectMessagesOverLimitBehavior())) {
                plugin.getLogger().info("Admin mass mail DMs skipped because eligible recipients ("
                        + eligibleJobs.size()
                        + ") exceeded the configured limit ("
                        + maxEligible
                        + "). Channel notice only.");
                return;
            }
            eligibleJobs = new ArrayList<>(eligibleJobs.subList(0, maxEligible));
        }
        // Jobs for which stageIndividualNotification returns true are left out of this queue.
        eligibleJobs.removeIf(job -> plugin.getEditionFeatures().stageIndividualNotification(job.context()));
        queue.addAll(eligibleJobs);
        // A new chain starts only if none is active, so a second mass mail waits behind the first.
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

    private List<QueuedMassDmJob> buildEligibleJobs(
            MailNotificationContext massContext,
            List<UUID> recipientUuids,
            Map<UUID, String> recipientMailIds
    ) {
        List<QueuedMassDmJob> jobs = new ArrayList<>();
        // Null UUIDs are skipped, and an unknown or blank name falls back to the UUID text.
        for (UUID recipientUuid : recipientUuids) {
            if (recipientUuid == null) {
                continue;
            }
            String recipientName = plugin.getPlayerPreferenceManager().getKnownPlayerName(recipientUuid);
            // The notification id gets ":" plus the UUID so each DM has its own id, and a blank id
            // stays blank. The mail id comes from recipientMailIds, falling back to the mass
            // mail's id.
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
                    )
                    .withDeliveryDetails(
                            massContext.getAttachedMessage(),
                            massContext.getNotificationId().isBlank()
                                    ? ""
                                    : massContext.getNotificationId() + ":" + recipientUuid,
                            recipientMailIds == null
                                    ? massContext.getMailId()
                                    : recipientMailIds.getOrDefault(recipientUuid, massContext.getMailId())
                    )
                    .withTemplateValues(massContext.getTemplateValues())
                    .withMassDirectMessage(true);
            NotificationContextEnricher enricher = plugin.getEditionFeatures().getNotificationContextEnricher();
            // A null result from the enricher keeps the unenriched context.
            if (enricher != null) {
                MailNotificationContext enriched = enricher.enrich(individualContext);
                if (enriched != null) {
                    individualContext = enriched;
                }
            }
            // Recipients the decision service refuses get no job and do not count toward the
            // limit.
            NotificationDecision decision = plugin.getNotificationDecisionService().decideIndividual(individualContext);
            if (!decision.isAllowed()) {
                continue;
            }
            jobs.add(new QueuedMassDmJob(individualContext));
        }
        return jobs;
    }

    private Boolean resolveRecipientOnlineOverride(UUID recipientUuid) {
        return null;
    }

    private void startQueueIfNeeded() {
        if (activeTask != null) {
            return;
        }
        runNext();
    }

    private void runNext() {
        // Turning DMs off mid-run clears whatever is left in the queue.
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isAdminMassDirectMessagesEnabled()) {
            clearQueue();
            return;
        }
        QueuedMassDmJob job = queue.poll();
        // An empty queue ends the chain, so the next enqueue can start a new one.
        if (job == null) {
            activeTask = null;
            return;
        }
        // Bukkit runs 20 ticks per second, so a 3-second delay gives 60 ticks, and 0 or less is
        // raised to 1 second (20 ticks). With the queue setting off, every send waits 1 tick.
        long delayTicks = Math.max(1, plugin.getConfigManager().getAdminMassDirectMessageDelaySeconds()) * 20L;
        if (!plugin.getConfigManager().isAdminMassDirectMessageQueueEnabled()) {
            delayTicks = 1L;
        }
        int generation = queueGeneration;
        // The next job is polled only after this send's callback, whatever its result, which keeps
        // sends sequential.
        activeTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getDiscordNotificationService().sendIndividualMailNotification(job.context(), success -> {
                if (generation == queueGeneration) runNext();
            });
        }, delayTicks);
    }

    private record QueuedMassDmJob(MailNotificationContext context) {
    }
}
