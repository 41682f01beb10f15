/*
 * Turns mail events into Discord messages, either a direct message to one recipient or a notice in
 * the configured admin mass-mail channel. Each send first runs the context through the edition's
 * optional enricher, then checks config or the decision service, picks a template with fallbacks,
 * fills placeholders and hands the lines to one shared NotificationOutbox. Each outcome is
 * recorded in the stats manager as skipped, failed or delivered. The caller's callback gets true
 * only when the outbox reports success. The direct-message path resolves the recipient's Discord
 * id asynchronously, so its decision, rendering and submission all run inside that lookup's
 * callback.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class DiscordNotificationService {

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Created once per service and used by both send paths; getPendingRetryCount reads its pending
     * count.
     */
    private final NotificationOutbox outbox;

    public DiscordNotificationService(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        this.outbox = new NotificationOutbox(plugin);
    }

    /**
     * Records a skip and answers false without any lookup when the context has no recipient UUID
     * or direct messages are disabled; otherwise the answer arrives later through the lookup
     * callback.
     */
    public void sendIndividualMailNotification(MailNotificationContext context, Consumer<Boolean> callback) {
        if (context.getRecipientUuid() == null || !plugin.getConfigManager().isDirectMessagesEnabled()) {
            plugin.getNotificationStatsManager().recordIndividualSkipped();
            safeCallback(callback, false);
            return;
        }

        plugin.getDiscordSrvHook().getDiscordIdAsync(context.getRecipientUuid(), discordIdRaw ->
                sendResolvedIndividual(context, discordIdRaw, callback));
    }

    /**
     * Runs after the Discord id lookup, and the raw id may be null. Enrichment happens here so
     * that both the decision and the template choice see the enriched context.
     */
    private void sendResolvedIndividual(MailNotificationContext sourceContext, String discordIdRaw, Consumer<Boolean> callback) {
        MailNotificationContext context = enrich(sourceContext);
        NotificationDecision decision;
        try {
            decision = plugin.getNotificationDecisionService().decideIndividual(context, discordIdRaw);
        } catch (IllegalStateException policyUnavailable) {
            if (discordIdRaw == null) throw policyUnavailable;
            decision = NotificationDecision.allow(discordIdRaw);
        }
        if (!decision.isAllowed()) {
            plugin.getNotificationStatsManager().recordIndividualSkipped();
            plugin.getLogger().fine("Discord notification skipped: " + decision.getReason());
            safeCallback(callback, false);
            return;
        }

        // Walks from the most to the least specific template. First it tries the path for (visible
        // message, expiration). If that is empty and the mail expires, it tries (visible message,
        // no expiration), then (no message, expiration flag), and for expiring mail finally the
        // type's config message path. Example: an expiring mail with text tries (true,true),
        // (true,false), (false,true) and then the config path.
        List<String> template = plugin.getDiscordMessageTemplateManager()
                .getMessageTemplate(context.getRecipientUuid(), getTemplatePath(context));
        if (template.isEmpty() && context.hasExpiration()) {
            template = plugin.getDiscordMessageTemplateManager()
                    .getMessageTemplate(context.getRecipientUuid(), context.getMailType()
                            .getTemplatePath(hasVisibleMessage(context), false));
        }
        if (template.isEmpty()) {
            template = plugin.getDiscordMessageTemplateManager()
                    .getMessageTemplate(context.getRecipientUuid(), context.getMailType()
                            .getTemplatePath(false, context.hasExpiration()));
        }
        if (template.isEmpty() && context.hasExpiration()) {
            template = plugin.getDiscordMessageTemplateManager()
                    .getMessageTemplate(context.getRecipientUuid(), context.getMailType().getConfigMessagePath());
        }
        if (template.isEmpty()) {
            plugin.getLogger().warning("Discord DM template is missing for mail type: " + context.getMailType());
            plugin.getNotificationStatsManager().recordIndividualFailed();
            safeCallback(callback, false);
            return;
        }

        // Direct messages render in the recipient's effective language and never carry a mention.
        List<String> message = applyPlaceholders(template, context, "", notificationLanguage(context, false));
        outbox.submit(context, false, message, decision.getDiscordUserId(), (Boolean success) -> {
            if (success) {
                plugin.getNotificationStatsManager().recordIndividualDelivered();
            } else {
                plugin.getNotificationStatsManager().recordIndividualFailed();
            }
            safeCallback(callback, success);
        });
    }

    /**
     * Needs no recipient and no id lookup; everything up to the outbox hand-off runs on the
     * calling thread, and the target is the configured channel id.
     */
    public void sendAdminMassMailNotification(MailNotificationContext sourceContext, Consumer<Boolean> callback) {
        MailNotificationContext context = enrich(sourceContext);
        if (!plugin.getConfigManager().isAdminMassMailChannelEnabled()) {
            plugin.getNotificationStatsManager().recordMassSkipped();
            safeCallback(callback, false);
            return;
        }
        if (!plugin.getConfigManager().hasAdminMassMailChannelId()) {
            plugin.getLogger().warning("Admin mass mail Discord channel notice skipped because channel-id is missing.");
            plugin.getNotificationStatsManager().recordMassSkipped();
            safeCallback(callback, false);
            return;
        }

        // Expiring mail prefers the expire-channel template and falls back to the plain channel
        // template; other mail has no fallback.
        List<String> template = plugin.getDiscordMessageTemplateManager()
                .getDefaultMessageTemplate(context.hasExpiration()
                        ? "admin-mass-mail-expire-channel" : "admin-mass-mail-channel");
        if (template.isEmpty() && context.hasExpiration()) {
            template = plugin.getDiscordMessageTemplateManager()
                    .getDefaultMessageTemplate("admin-mass-mail-channel");
        }
        if (template.isEmpty()) {
            plugin.getLogger().warning("Discord admin mass mail channel template is missing.");
            plugin.getNotificationStatsManager().recordMassFailed();
            safeCallback(callback, false);
            return;
        }

        // The renderer inserts the mention value without sanitizing, so "@everyone" keeps its
        // effect only through this key.
        String mention = plugin.getConfigManager().isMentionEveryone() ? "@everyone" : "";
        List<String> message = applyPlaceholders(template, context, mention, notificationLanguage(context, true));
        outbox.submit(context, true, message, plugin.getConfigManager().getAdminMassMailChannelId(), (Boolean success) -> {
            if (success) {
                plugin.getNotificationStatsManager().recordMassDelivered();
            } else {
                plugin.getNotificationStatsManager().recordMassFailed();
            }
            safeCallback(callback, success);
        });
    }

    /**
     * Channel notices use the server's default Discord language because they have no single
     * recipient.
     */
    private String notificationLanguage(MailNotificationContext context, boolean channel) {
        return channel
                ? plugin.getConfigManager().getDefaultDiscordLanguageCode()
                : plugin.getDiscordMessageTemplateManager().getEffectiveLanguageCode(context.getRecipientUuid());
    }

    /**
     * Context template values go in first, so the fixed keys below overwrite an enricher value
     * with the same name. Nulls become empty strings, which lets the renderer drop lines whose
     * tokens are all blank.
     */
    private List<String> applyPlaceholders(List<String> source, MailNotificationContext context, String mention, String language) {
        Map<String, String> values = new LinkedHashMap<>(context.getTemplateValues());
        values.put("server", plugin.getConfigManager().getServerName());
        values.put("sender", context.getSenderName());
        values.put("recipient", context.getRecipientName());
        values.put("price", formatCodPrice(context));
        values.put("amount", formatAmount(context.getMoneyAmount()));
        // Formatted in the JVM's default time zone.
        values.put("expiration", DiscordExpirationFormatter.format(
                context.getExpirationTimestampMillis(), language, ZoneId.systemDefault()));
        values.put("mention", mention == null ? "" : mention);
        values.put("recipient_count", String.valueOf(context.getRecipientCount()));
        values.put("message", context.getAttachedMessage());
        values.replaceAll((key, value) -> value == null ? "" : value);
        return DiscordTemplateRenderer.render(source, values);
    }

    public int getPendingRetryCount() {
        return outbox.getPendingCount();
    }

    /**
     * A missing enricher, a null result or a RuntimeException all fall back to the unenriched
     * context; a failure logs only the exception's class name.
     */
    private MailNotificationContext enrich(MailNotificationContext base) {
        NotificationContextEnricher enricher = plugin.getEditionFeatures().getNotificationContextEnricher();
        if (enricher == null) return base;
        try {
            MailNotificationContext enriched = enricher.enrich(base);
            return enriched == null ? base : enriched;
        } catch (RuntimeException enrichmentFailure) {
            plugin.getLogger().warning("Notification metadata unavailable: "
                    + enrichmentFailure.getClass().getSimpleName());
            return base;
        }
    }

    /**
     * Returns an empty path for a null context or mail type.
     */
    private String getTemplatePath(MailNotificationContext context) {
        if (context == null || context.getMailType() == null) return "";
        return context.getMailType().getTemplatePath(
                hasVisibleMessage(context), context.hasExpiration());
    }

    /**
     * Normalizes and sanitizes the same way the renderer does, so a message of only whitespace or
     * control characters counts as absent and selects the no-message template.
     */
    private boolean hasVisibleMessage(MailNotificationContext context) {
        return !DiscordTemplateRenderer.sanitize(
                MailMessageRules.normalize(context.getAttachedMessage())).isBlank();
    }

    /**
     * Non-blank preformatted COD text wins; otherwise the numeric price is formatted.
     */
    private String formatCodPrice(MailNotificationContext context) {
        if (context == null) {
            return "";
        }
        String codPriceText = context.getCodPriceText();
        if (codPriceText != null && !codPriceText.isBlank()) {
            return codPriceText;
        }
        return formatAmount(context.getCodPrice());
    }

    /**
     * Drops trailing zeros without exponent notation: 12.50 gives "12.5", and 100.00 gives "100"
     * rather than "1E+2".
     */
    private String formatAmount(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        return amount.stripTrailingZeros().toPlainString();
    }

    /**
     * Allows callers to pass a null callback.
     */
    private void safeCallback(Consumer<Boolean> callback, boolean value) {
        if (callback != null) {
            callback.accept(value);
        }
    }
}
