/*
 * Turns a MailNotificationContext into Discord text and sends it, either as a DM to one recipient
 * or as a notice in the admin mass-mail channel. Both paths pick a template, trying the expiring
 * variant first with the plain one as fallback, and fill placeholders with colour-stripped values.
 * They hand the lines to the Discord message service, record delivered, failed or skipped in the
 * stats manager, and report the outcome through the optional callback. Individual DMs are gated by
 * the decision service, which also supplies the Discord user id, while channel notices are gated
 * by config.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class DiscordNotificationService {

    /**
     * Matches ampersand colour and format codes such as &a or &l, in any case.
     */
    private static final Pattern AMPERSAND_COLOR_CODE_PATTERN = Pattern.compile("(?i)&[0-9A-FK-ORX]");
    /**
     * The fixed English locale keeps AM/PM in English whatever the server locale, giving output
     * like 4:05 PM.
     */
    private static final DateTimeFormatter SERVER_TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    private final MailboxGUIDiscBridgePlugin plugin;

    public DiscordNotificationService(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    public void sendIndividualMailNotification(MailNotificationContext context, Consumer<Boolean> callback) {
        NotificationDecision decision = plugin.getNotificationDecisionService().decideIndividual(context);
        if (!decision.isAllowed()) {
            plugin.getNotificationStatsManager().recordIndividualSkipped();
            safeCallback(callback, false);
            return;
        }

        // Templates are keyed by recipient UUID as well as path. An empty expiring template falls
        // back to the base path for the mail type.
        List<String> template = plugin.getDiscordMessageTemplateManager().getMessageTemplate(context.getRecipientUuid(), getTemplatePath(context));
        if (template.isEmpty() && context.hasExpiration()) {
            template = plugin.getDiscordMessageTemplateManager().getMessageTemplate(
                    context.getRecipientUuid(),
                    context.getMailType().getConfigMessagePath()
            );
        }
        // A missing template counts as a failed notification, not a skipped one.
        if (template.isEmpty()) {
            plugin.getLogger().warning("Discord DM template is missing for mail type: " + context.getMailType());
            plugin.getNotificationStatsManager().recordIndividualFailed();
            safeCallback(callback, false);
            return;
        }

        List<String> message = applyPlaceholders(template, context, "");
        plugin.getDiscordMessageService().sendDirectMessage(decision.getDiscordUserId(), message, success -> {
            if (success) {
                plugin.getNotificationStatsManager().recordIndividualDelivered();
            } else {
                plugin.getNotificationStatsManager().recordIndividualFailed();
            }
            safeCallback(callback, success);
        });
    }

    public void sendAdminMassMailNotification(MailNotificationContext context, Consumer<Boolean> callback) {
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

        // Channel templates come from the defaults rather than per recipient, and fall back from
        // the expiring variant the same way DMs do.
        List<String> template = plugin.getDiscordMessageTemplateManager().getDefaultMessageTemplate(
                context.hasExpiration() ? "admin-mass-mail-expire-channel" : "admin-mass-mail-channel"
        );
        if (template.isEmpty() && context.hasExpiration()) {
            template = plugin.getDiscordMessageTemplateManager().getDefaultMessageTemplate("admin-mass-mail-channel");
        }
        if (template.isEmpty()) {
            plugin.getLogger().warning("Discord admin mass mail channel template is missing.");
            plugin.getNotificationStatsManager().recordMassFailed();
            safeCallback(callback, false);
            return;
        }

        // The mention skips clean so @everyone stays intact. When mentions are disabled, {mention}
        // becomes empty.
        String mention = plugin.getConfigManager().isMentionEveryone() ? "@everyone" : "";
        List<String> message = applyPlaceholders(template, context, mention);
        plugin.getDiscordMessageService().sendChannelMessage(plugin.getConfigManager().getAdminMassMailChannelId(), message, success -> {
            if (success) {
                plugin.getNotificationStatsManager().recordMassDelivered();
            } else {
                plugin.getNotificationStatsManager().recordMassFailed();
            }
            safeCallback(callback, success);
        });
    }

    /**
     * Expiration is formatted once per message. Every value except the mention and the count
     * passes through clean, so null values become empty text. Both {expiration} and %expiration%
     * are accepted.
     */
    private List<String> applyPlaceholders(List<String> template, MailNotificationContext context, String mention) {
        List<String> result = new ArrayList<>();
        String expiration = clean(formatExpiration(context));

        for (String line : template) {
            result.add(line
                    .replace("{server}", clean(plugin.getConfigManager().getServerName()))
                    .replace("{sender}", clean(context.getSenderName()))
                    .replace("{recipient}", clean(context.getRecipientName()))
                    .replace("{price}", clean(formatCodPrice(context)))
                    .replace("{amount}", clean(formatAmount(context.getMoneyAmount())))
                    .replace("{expiration}", expiration)
                    .replace("%expiration%", expiration)
                    .replace("{mention}", mention == null ? "" : mention)
                    .replace("{recipient_count}", String.valueOf(context.getRecipientCount()))
            );
        }

        return result;
    }

    /**
     * Returns an empty path when the type is missing. The result feeds the per-recipient template
     * lookup.
     */
    private String getTemplatePath(MailNotificationContext context) {
        if (context == null || context.getMailType() == null) {
            return "";
        }

        return context.hasExpiration()
                ? context.getMailType().getExpirationConfigMessagePath()
                : context.getMailType().getConfigMessagePath();
    }

    /**
     * Explicit price text takes precedence over the numeric price.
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
     * Drops trailing zeros without exponent notation, so 25.50 gives 25.5 and 100.00 gives 100
     * rather than 1E+2.
     */
    private String formatAmount(BigDecimal amount) {
        if (amount == null) {
            return "";
        }

        return amount.stripTrailingZeros().toPlainString();
    }

    /**
     * Uses the server's default time zone. A timestamp on the 22nd renders as the full English
     * month name, then 22nd, a comma, the year and the time in h:mm a form.
     */
    private String formatExpiration(MailNotificationContext context) {
        if (context == null || !context.hasExpiration()) {
            return "";
        }

        ZonedDateTime dateTime = Instant.ofEpochMilli(context.getExpirationTimestampMillis())
                .atZone(ZoneId.systemDefault());
        String month = dateTime.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        int day = dateTime.getDayOfMonth();
        return month + " " + day + getDaySuffix(day) + ", " + dateTime.getYear() + " " + dateTime.format(SERVER_TIME_FORMAT);
    }

    /**
     * 11, 12 and 13 take th. Otherwise the last digit decides, so 1, 21 and 31 get st, 22 gets nd
     * and 23 gets rd.
     */
    private String getDaySuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }

        return switch (day % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
    }

    /**
     * Removes section-sign colour codes with ChatColor.stripColor, then ampersand codes, then
     * trims, so "&aAlice " becomes Alice. Null becomes empty text.
     */
    private String clean(String value) {
        if (value == null) {
            return "";
        }

        String stripped = ChatColor.stripColor(value);
        if (stripped == null) {
            stripped = value;
        }

        return AMPERSAND_COLOR_CODE_PATTERN.matcher(stripped).replaceAll("").trim();
    }

    /**
     * Null callbacks are allowed, so callers may ignore the result.
     */
    private void safeCallback(Consumer<Boolean> callback, boolean success) {
        if (callback != null) {
            callback.accept(success);
        }
    }
}
