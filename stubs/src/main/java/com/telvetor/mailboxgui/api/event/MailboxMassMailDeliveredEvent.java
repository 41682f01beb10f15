// Stand-in for the MailboxGUI API: fired once after a mass delivery, after the per-recipient events.
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailboxMassMailDeliveredEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String eventId;
    private final MailDeliveryOrigin origin;
    private final MailDeliveryType deliveryType;
    private final String senderName;
    private final Map<UUID, String> successfulRecipientMailIds;
    private final Double codPrice;
    private final Double moneyAmount;
    private final String attachedMessage;
    private final long expirationTimestampMillis;

    public MailboxMassMailDeliveredEvent(String eventId, MailDeliveryOrigin origin, MailDeliveryType deliveryType,
                                         String senderName, Map<UUID, String> successfulRecipientMailIds,
                                         Double codPrice, Double moneyAmount, String attachedMessage,
                                         long expirationTimestampMillis) {
        this.eventId = eventId;
        this.origin = origin;
        this.deliveryType = deliveryType;
        this.senderName = senderName;
        this.successfulRecipientMailIds = successfulRecipientMailIds;
        this.codPrice = codPrice;
        this.moneyAmount = moneyAmount;
        this.attachedMessage = attachedMessage;
        this.expirationTimestampMillis = expirationTimestampMillis;
    }

    public static String formatPrice(Double price) {
        return price == null ? "" : String.format(Locale.ROOT, "%.2f", price);
    }

    public String getEventId() { return eventId; }

    public MailDeliveryOrigin getOrigin() { return origin; }

    public MailDeliveryType getDeliveryType() { return deliveryType; }

    public String getDeliverySource() { return "COMMAND"; }

    public boolean isLocalOrigin() { return true; }

    public String getSenderName() { return senderName; }

    public List<UUID> getSuccessfulRecipientUuids() { return List.copyOf(successfulRecipientMailIds.keySet()); }

    public int getSuccessfulRecipientCount() { return successfulRecipientMailIds.size(); }

    public Map<UUID, String> getSuccessfulRecipientMailIds() { return successfulRecipientMailIds; }

    public boolean hasCodPrice() { return codPrice != null; }

    public double getCodPrice() { return codPrice == null ? 0D : codPrice; }

    public String getCodPriceText() { return formatPrice(codPrice); }

    public boolean hasMoneyAmount() { return moneyAmount != null; }

    public double getMoneyAmount() { return moneyAmount == null ? 0D : moneyAmount; }

    public String getAttachedMessage() { return attachedMessage; }

    public long getExpirationTimestampMillis() { return expirationTimestampMillis; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
