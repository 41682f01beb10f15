package com.telvetor.mguidiscbridge.listener;

import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.event.MailboxMassMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.notification.BridgeMailOrigin;
import com.telvetor.mguidiscbridge.notification.BridgeMailType;
import com.telvetor.mguidiscbridge.notification.MailNotificationContext;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class MailboxGuiDeliveryListener implements Listener {
    private final MailboxGUIDiscBridgePlugin plugin;

    public MailboxGuiDeliveryListener(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other priority, so this handler sees the final delivery outcome and
     * only observes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMailboxMailDelivered(MailboxMailDeliveredEvent event) {
        if (!shouldProcessMailboxEvent(event)) {
            return;
        }

        BridgeMailOrigin origin = mapOrigin(event.getOrigin());
        BridgeMailType type = mapType(event.getDeliveryType());
        if (origin == null || type == null) {
            plugin.getLogger().warning("Skipped MailboxGUI individual delivery event because origin or delivery type was unsupported.");
            return;
        }

        // Admin-like mail that is part of a mass delivery is handled by the mass delivery event instead.
        if (event.isPartOfMassDelivery() && origin.isAdminLike()) {
            return;
        }

        MailNotificationContext context = MailNotificationContext.individual(
                event.getRecipientUuid(),
                event.getRecipientName(),
                event.getSenderUuid(),
                event.getSenderName(),
                origin,
                type,
                toBigDecimal(event.hasCodPrice(), event.getCodPrice()),
                getCodPriceText(event),
                toBigDecimal(event.hasMoneyAmount(), event.getMoneyAmount())
        );

        // The send result is ignored; a failed Discord send does not affect MailboxGUI.
        plugin.getDiscordNotificationService().sendIndividualMailNotification(context, success -> {
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMailboxMassMailDelivered(MailboxMassMailDeliveredEvent event) {
        if (!shouldProcessMailboxEvent(event)) {
            return;
        }

        BridgeMailOrigin origin = mapOrigin(event.getOrigin());
        BridgeMailType type = mapType(event.getDeliveryType());
        if (origin == null || type == null) {
            plugin.getLogger().warning("Skipped MailboxGUI mass delivery event because origin or delivery type was unsupported.");
            return;
        }

        MailNotificationContext context = MailNotificationContext.adminMass(
                event.getSenderName(),
                origin,
                type,
                event.getSuccessfulRecipientCount(),
                toBigDecimal(event.hasCodPrice(), event.getCodPrice()),
                getCodPriceText(event),
                toBigDecimal(event.hasMoneyAmount(), event.getMoneyAmount())
        );

        plugin.getDiscordNotificationService().sendAdminMassMailNotification(context, success -> {
        });

        // The queue manager is optional. A null recipient list is replaced by an empty one so the
        // queue never receives null.
        if (plugin.getAdminMassDirectMessageQueueManager() != null) {
            plugin.getAdminMassDirectMessageQueueManager().enqueueMassDirectMessages(
                    context,
                    event.getSuccessfulRecipientUuids() == null ? List.of() : event.getSuccessfulRecipientUuids()
            );
        }
    }

    /**
     * Events are handled only in local mode and only when they came from this server. With no
     * dedupe manager, every event passes. The event id may be null when the event has no
     * getEventId.
     */
    private boolean shouldProcessMailboxEvent(Object event) {
        if (!plugin.isLocalMode()) {
            return false;
        }
        if (!isLocalOrigin(event)) {
            return false;
        }

        String eventId = getEventId(event);
        return plugin.getDeliveryEventDedupeManager() == null
                || plugin.getDeliveryEventDedupeManager().shouldProcess(eventId);
    }

    /**
     * If the event has no public isLocalOrigin method, or the call fails, the event counts as
     * local.
     */
    private boolean isLocalOrigin(Object event) {
        Object value = invokeNoArg(event, "isLocalOrigin");
        if (value instanceof Boolean localOrigin) {
            return localOrigin;
        }
        return true;
    }

    private String getEventId(Object event) {
        Object value = invokeNoArg(event, "getEventId");
        if (value instanceof String eventId) {
            return eventId;
        }
        return null;
    }

    /**
     * Blank or missing text is returned as null, so the context only holds real text.
     */
    private String getCodPriceText(Object event) {
        Object value = invokeNoArg(event, "getCodPriceText");
        if (value instanceof String codPriceText && !codPriceText.isBlank()) {
            return codPriceText;
        }
        return null;
    }

    /**
     * Returns null when the method is absent, not public, or throws. Callers treat null as the
     * method not being there.
     */
    private Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Mapping is by constant name. An upstream constant with no BridgeMailOrigin twin becomes
     * null, and the event is skipped with a warning.
     */
    private BridgeMailOrigin mapOrigin(MailDeliveryOrigin origin) {
        if (origin == null) {
            return null;
        }

        try {
            return BridgeMailOrigin.valueOf(origin.name());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private BridgeMailType mapType(MailDeliveryType type) {
        if (type == null) {
            return null;
        }

        try {
            return BridgeMailType.valueOf(type.name());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Absent, zero and negative amounts all become null. BigDecimal.valueOf goes through
     * Double.toString, so 12.5 gives 12.5 and not a long binary expansion.
     */
    private BigDecimal toBigDecimal(boolean present, double value) {
        if (!present || value <= 0) {
            return null;
        }
        return BigDecimal.valueOf(value);
    }
}
