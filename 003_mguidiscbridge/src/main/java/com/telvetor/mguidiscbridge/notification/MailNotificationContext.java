/*
 * Immutable description of one mail event for the notification code: who it is for, who sent it,
 * its origin and type, and any price or money amount. Individual contexts describe a single
 * recipient and always have a recipient count of 1. Admin-mass contexts have no recipient or
 * sender uuid and carry the number of recipients instead. All public factories funnel into the
 * private constructor, filling absent optional values with null, and the query methods at the end
 * derive the flags the decision service checks.
 */
package com.telvetor.mguidiscbridge.notification;

import java.math.BigDecimal;
import java.util.UUID;

public final class MailNotificationContext {
    private final UUID recipientUuid;
    private final String recipientName;
    private final UUID senderUuid;
    private final String senderName;
    private final BridgeMailOrigin origin;
    private final BridgeMailType mailType;
    /**
     * The COD price as a number. codPriceText is an optional ready-made form that, when non-blank,
     * is shown instead of it.
     */
    private final BigDecimal codPrice;
    private final String codPriceText;
    private final BigDecimal moneyAmount;
    /**
     * 1 for every individual context; for admin-mass contexts it is the caller's count, which
     * fills {recipient_count}.
     */
    private final int recipientCount;
    /**
     * Tri-state: null means no override and the online state is looked up locally, while TRUE or
     * FALSE replaces that lookup.
     */
    private final Boolean recipientOnlineOverride;

    /**
     * Stores every argument as given, without checks; the factories decide which fields are null.
     */
    private MailNotificationContext(UUID recipientUuid,
                                    String recipientName,
                                    UUID senderUuid,
                                    String senderName,
                                    BridgeMailOrigin origin,
                                    BridgeMailType mailType,
                                    BigDecimal codPrice,
                                    String codPriceText,
                                    BigDecimal moneyAmount,
                                    int recipientCount,
                                    Boolean recipientOnlineOverride) {
        this.recipientUuid = recipientUuid;
        this.recipientName = recipientName;
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.origin = origin;
        this.mailType = mailType;
        this.codPrice = codPrice;
        this.codPriceText = codPriceText;
        this.moneyAmount = moneyAmount;
        this.recipientCount = recipientCount;
        this.recipientOnlineOverride = recipientOnlineOverride;
    }

    /**
     * Shortest individual form, with no price text and no online override.
     */
    public static MailNotificationContext individual(UUID recipientUuid,
                                                     String recipientName,
                                                     UUID senderUuid,
                                                     String senderName,
                                                     BridgeMailOrigin origin,
                                                     BridgeMailType mailType,
                                                     BigDecimal codPrice,
                                                     BigDecimal moneyAmount) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin, mailType, codPrice, null, moneyAmount, null);
    }

    /**
     * Adds an online override without price text. When the last two arguments are both null
     * literals, this overload and the one taking codPriceText both fit, which the compiler rejects
     * as ambiguous, so such nulls need a cast.
     */
    public static MailNotificationContext individual(UUID recipientUuid,
                                                     String recipientName,
                                                     UUID senderUuid,
                                                     String senderName,
                                                     BridgeMailOrigin origin,
                                                     BridgeMailType mailType,
                                                     BigDecimal codPrice,
                                                     BigDecimal moneyAmount,
                                                     Boolean recipientOnlineOverride) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin, mailType, codPrice, null, moneyAmount, recipientOnlineOverride);
    }

    /**
     * Adds price text without an online override.
     */
    public static MailNotificationContext individual(UUID recipientUuid,
                                                     String recipientName,
                                                     UUID senderUuid,
                                                     String senderName,
                                                     BridgeMailOrigin origin,
                                                     BridgeMailType mailType,
                                                     BigDecimal codPrice,
                                                     String codPriceText,
                                                     BigDecimal moneyAmount) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin, mailType, codPrice, codPriceText, moneyAmount, null);
    }

    /**
     * Full individual form; every other individual overload delegates here, and the recipient
     * count is fixed at 1.
     */
    public static MailNotificationContext individual(UUID recipientUuid,
                                                     String recipientName,
                                                     UUID senderUuid,
                                                     String senderName,
                                                     BridgeMailOrigin origin,
                                                     BridgeMailType mailType,
                                                     BigDecimal codPrice,
                                                     String codPriceText,
                                                     BigDecimal moneyAmount,
                                                     Boolean recipientOnlineOverride) {
        return new MailNotificationContext(recipientUuid, recipientName, senderUuid, senderName, origin, mailType, codPrice, codPriceText, moneyAmount, 1, recipientOnlineOverride);
    }

    /**
     * Mass form with no prices; delegates with codPrice, codPriceText and moneyAmount all null.
     */
    public static MailNotificationContext adminMass(String senderName,
                                                    BridgeMailOrigin origin,
                                                    BridgeMailType mailType,
                                                    int recipientCount) {
        return adminMass(senderName, origin, mailType, recipientCount, null, null, null);
    }

    public static MailNotificationContext adminMass(String senderName,
                                                    BridgeMailOrigin origin,
                                                    BridgeMailType mailType,
                                                    int recipientCount,
                                                    BigDecimal codPrice,
                                                    BigDecimal moneyAmount) {
        return adminMass(senderName, origin, mailType, recipientCount, codPrice, null, moneyAmount);
    }

    /**
     * Recipient uuid, recipient name and sender uuid are always null here, so hasPlayerSender is
     * false and the decision service would deny such a context for a missing recipient uuid. The
     * queue manager builds individual contexts from it instead.
     */
    public static MailNotificationContext adminMass(String senderName,
                                                    BridgeMailOrigin origin,
                                                    BridgeMailType mailType,
                                                    int recipientCount,
                                                    BigDecimal codPrice,
                                                    String codPriceText,
                                                    BigDecimal moneyAmount) {
        return new MailNotificationContext(null, null, null, senderName, origin, mailType, codPrice, codPriceText, moneyAmount, recipientCount, null);
    }

    public UUID getRecipientUuid() {
        return recipientUuid;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getSenderName() {
        return senderName;
    }

    public BridgeMailOrigin getOrigin() {
        return origin;
    }

    public BridgeMailType getMailType() {
        return mailType;
    }

    public BigDecimal getCodPrice() {
        return codPrice;
    }

    public String getCodPriceText() {
        return codPriceText;
    }

    public BigDecimal getMoneyAmount() {
        return moneyAmount;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public boolean hasRecipientOnlineOverride() {
        return recipientOnlineOverride != null;
    }

    /**
     * Returns false both for a FALSE override and for no override, so check
     * hasRecipientOnlineOverride first.
     */
    public boolean isRecipientOnlineOverride() {
        return Boolean.TRUE.equals(recipientOnlineOverride);
    }

    public boolean hasPlayerSender() {
        // Needs both a sender uuid and PLAYER origin. A uuid on an admin-like mail does not make
        // it a player sender, so ignore lists are not consulted.
        return senderUuid != null && origin == BridgeMailOrigin.PLAYER;
    }

    public boolean isAdminLikeMail() {
        // A null origin counts as not admin-like, so ignore-admin-mail preferences do not apply to
        // it.
        return origin != null && origin.isAdminLike();
    }
}
