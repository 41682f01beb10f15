// Stand-in for the MailboxGUI API: fired once per delivered mail.
package com.telvetor.mailboxgui.api.event;

import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailboxMailDeliveredEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String eventId;
    private final String mailId;
    private final MailDeliveryOrigin origin;
    private final MailDeliveryType deliveryType;
    private final UUID recipientUuid;
    private final String recipientName;
    private final UUID senderUuid;
    private final String senderName;
    private final Double codPrice;
    private final Double moneyAmount;
    private final String attachedMessage;
    private final long expirationTimestampMillis;
    private final boolean partOfMassDelivery;

    public MailboxMailDeliveredEvent(String eventId, String mailId, MailDeliveryOrigin origin, MailDeliveryType deliveryType,
                                     UUID recipientUuid, String recipientName, UUID senderUuid, String senderName,
                                     Double codPrice, Double moneyAmount, String attachedMessage,
                                     long expirationTimestampMillis, boolean partOfMassDelivery) {
        this.eventId = eventId;
        this.mailId = mailId;
        this.origin = origin;
        this.deliveryType = deliveryType;
        this.recipientUuid = recipientUuid;
        this.recipientName = recipientName;
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.codPrice = codPrice;
        this.moneyAmount = moneyAmount;
        this.attachedMessage = attachedMessage;
        this.expirationTimestampMillis = expirationTimestampMillis;
        this.partOfMassDelivery = partOfMassDelivery;
    }

    public String getEventId() { return eventId; }

    public String getMailId() { return mailId; }

    public MailDeliveryOrigin getOrigin() { return origin; }

    public MailDeliveryType getDeliveryType() { return deliveryType; }

    public String getDeliverySource() { return "COMMAND"; }

    public boolean isLocalOrigin() { return true; }

    public UUID getRecipientUuid() { return recipientUuid; }

    public String getRecipientName() { return recipientName; }

    public UUID getSenderUuid() { return senderUuid; }

    public String getSenderName() { return senderName; }

    public boolean hasCodPrice() { return codPrice != null; }

    public double getCodPrice() { return codPrice == null ? 0D : codPrice; }

    public String getCodPriceText() { return MailboxMassMailDeliveredEvent.formatPrice(codPrice); }

    public boolean hasMoneyAmount() { return moneyAmount != null; }

    public double getMoneyAmount() { return moneyAmount == null ? 0D : moneyAmount; }

    public String getAttachedMessage() { return attachedMessage; }

    public long getExpirationTimestampMillis() { return expirationTimestampMillis; }

    public boolean isPartOfMassDelivery() { return partOfMassDelivery; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
