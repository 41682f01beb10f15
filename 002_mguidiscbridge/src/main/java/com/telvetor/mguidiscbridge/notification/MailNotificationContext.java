/*
 * Immutable record of a single mail notification, covering who sends and receives it, its origin
 * and type, COD price and optional price text, money amount, expiration and recipient count.
 * Delivery details and extra template values are attached afterwards. Factories produce the base
 * object. Every with… method builds a new copy that replaces one set of fields, so an enricher can
 * return a changed context while the input stays intact. individual contexts always count one
 * recipient, and adminMass contexts leave recipient, sender UUID and online override null.
 */
package com.telvetor.mguidiscbridge.notification;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

public final class MailNotificationContext {

    private final UUID recipientUuid;
    private final String recipientName;
    private final UUID senderUuid;
    private final String senderName;
    private final BridgeMailOrigin origin;
    private final BridgeMailType mailType;
    private final BigDecimal codPrice;
    private final String codPriceText;
    private final BigDecimal moneyAmount;
    /**
     * Clamped at construction so it is never below 0; 0 stands for no expiration.
     */
    private final long expirationTimestampMillis;
    /**
     * Fixed at 1 by the individual factories; adminMass stores the passed count as is.
     */
    private final int recipientCount;
    /**
     * Three states: null for unset, or an explicit TRUE or FALSE.
     */
    private final Boolean recipientOnlineOverride;
    /**
     * Never null, because the factories start it at "" and copies replace null with "". The
     * notification and mail ids follow the same rule.
     */
    private final String attachedMessage;
    private final String notificationId;
    private final String mailId;
    /**
     * An immutable map that is empty until a with… method sets it.
     */
    private final Map<String, String> templateValues;
    /**
     * Starts false and changes only through withMassDirectMessage; other copies preserve it.
     */
    private final boolean massDirectMessage;

    /**
     * Factory-only constructor; negative expirations are raised to 0, so -1 gives 0 and
     * hasExpiration returns false.
     */
    private MailNotificationContext(
            UUID recipientUuid, String recipientName, UUID senderUuid, String senderName,
            BridgeMailOrigin origin, BridgeMailType mailType,
            BigDecimal codPrice, String codPriceText, BigDecimal moneyAmount, long expirationTimestampMillis,
            int recipientCount, Boolean recipientOnlineOverride) {
        this.recipientUuid = recipientUuid;
        this.recipientName = recipientName;
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.origin = origin;
        this.mailType = mailType;
        this.codPrice = codPrice;
        this.codPriceText = codPriceText;
        this.moneyAmount = moneyAmount;
        this.expirationTimestampMillis = Math.max(0L, expirationTimestampMillis);
        this.recipientCount = recipientCount;
        this.recipientOnlineOverride = recipientOnlineOverride;
        this.attachedMessage = "";
        this.notificationId = "";
        this.mailId = "";
        this.templateValues = Map.of();
        this.massDirectMessage = false;
    }

    /**
     * Preserves the source's online override.
     */
    private MailNotificationContext(MailNotificationContext source, String attachedMessage, String notificationId,
                                    String mailId, Map<String, String> templateValues) {
        this(source, attachedMessage, notificationId, mailId, templateValues, source.recipientOnlineOverride);
    }

    /**
     * Preserves the source's mass-direct-message flag.
     */
    private MailNotificationContext(MailNotificationContext source, String attachedMessage, String notificationId,
                                    String mailId, Map<String, String> templateValues, Boolean recipientOnlineOverride) {
        this(source, attachedMessage, notificationId, mailId, templateValues,
                recipientOnlineOverride, source.massDirectMessage);
    }

    /**
     * Base fields come from source and the rest from the arguments. Map.copyOf rejects null keys
     * and values with NullPointerException, so callers must not put nulls in template maps.
     */
    private MailNotificationContext(MailNotificationContext source, String attachedMessage, String notificationId,
                                    String mailId, Map<String, String> templateValues,
                                    Boolean recipientOnlineOverride, boolean massDirectMessage) {
        this.recipientUuid = source.recipientUuid;
        this.recipientName = source.recipientName;
        this.senderUuid = source.senderUuid;
        this.senderName = source.senderName;
        this.origin = source.origin;
        this.mailType = source.mailType;
        this.codPrice = source.codPrice;
        this.codPriceText = source.codPriceText;
        this.moneyAmount = source.moneyAmount;
        this.expirationTimestampMillis = source.expirationTimestampMillis;
        this.recipientCount = source.recipientCount;
        this.recipientOnlineOverride = recipientOnlineOverride;
        this.attachedMessage = attachedMessage == null ? "" : attachedMessage;
        this.notificationId = notificationId == null ? "" : notificationId;
        this.mailId = mailId == null ? "" : mailId;
        this.templateValues = templateValues == null ? Map.of() : Map.copyOf(templateValues);
        this.massDirectMessage = massDirectMessage;
    }
    /**
     * Reuses the existing mail id.
     */
    public MailNotificationContext withDeliveryDetails(String attachedMessage, String notificationId) {
        return withDeliveryDetails(attachedMessage, notificationId, mailId);
    }

    /**
     * Preserves template values, override and mass flag, and overwrites the message and both ids,
     * turning nulls into "".
     */
    public MailNotificationContext withDeliveryDetails(String attachedMessage, String notificationId, String mailId) {
        return new MailNotificationContext(this, attachedMessage, notificationId, mailId, templateValues);
    }

    /**
     * The new map replaces the old one entirely, so entries to keep must be passed again.
     */
    public MailNotificationContext withTemplateValues(Map<String, String> templateValues) {
        return new MailNotificationContext(
                this, attachedMessage, notificationId, mailId, templateValues);
    }

    /**
     * Null removes the override.
     */
    public MailNotificationContext withRecipientOnlineOverride(Boolean online) {
        return new MailNotificationContext(
                this, attachedMessage, notificationId, mailId, templateValues, online);
    }

    public MailNotificationContext withMassDirectMessage(boolean massDirectMessage) {
        return new MailNotificationContext(
                this, attachedMessage, notificationId, mailId, templateValues,
                recipientOnlineOverride, massDirectMessage);
    }

    public boolean isMassDirectMessage() {
        return massDirectMessage;
    }

    public String getAttachedMessage() { return attachedMessage; }

    public String getNotificationId() { return notificationId; }

    public String getMailId() { return mailId; }

    public Map<String, String> getTemplateValues() { return templateValues; }

    /**
     * Convenience form without COD text, expiration or online override.
     */
    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            BigDecimal moneyAmount) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin,
                mailType, codPrice, null, moneyAmount, 0L, null);
    }

    /**
     * Same convenience form with an online override added.
     */
    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            BigDecimal moneyAmount,
            Boolean recipientOnlineOverride) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin,
                mailType, codPrice, null, moneyAmount, 0L, recipientOnlineOverride);
    }

    /**
     * Adds COD text only, leaving expiration and override unset.
     */
    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin,
                mailType, codPrice, codPriceText, moneyAmount, 0L, null);
    }

    /**
     * Adds an expiration; values of 0 or below mean no expiration.
     */
    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount,
            long expirationTimestampMillis) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin, mailType,
                codPrice, codPriceText, moneyAmount, expirationTimestampMillis, null);
    }

    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount,
            Boolean recipientOnlineOverride) {
        return individual(recipientUuid, recipientName, senderUuid, senderName, origin, mailType,
                codPrice, codPriceText, moneyAmount, 0L, recipientOnlineOverride);
    }

    /**
     * All individual overloads reach this one, which always sets the recipient count to 1.
     */
    public static MailNotificationContext individual(
            UUID recipientUuid,
            String recipientName,
            UUID senderUuid,
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount,
            long expirationTimestampMillis,
            Boolean recipientOnlineOverride) {
        return new MailNotificationContext(recipientUuid, recipientName, senderUuid, senderName,
                origin, mailType, codPrice, codPriceText, moneyAmount,
                expirationTimestampMillis, 1, recipientOnlineOverride);
    }

    /**
     * Leaves COD price, COD text, money amount and expiration unset.
     */
    public static MailNotificationContext adminMass(
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            int recipientCount) {
        return adminMass(senderName, origin, mailType, recipientCount, null, null, null);
    }

    public static MailNotificationContext adminMass(
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            int recipientCount,
            BigDecimal codPrice,
            BigDecimal moneyAmount) {
        return adminMass(senderName, origin, mailType, recipientCount, codPrice, null, moneyAmount);
    }

    public static MailNotificationContext adminMass(
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            int recipientCount,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount) {
        return adminMass(senderName, origin, mailType, recipientCount, codPrice, codPriceText,
                moneyAmount, 0L);
    }

    /**
     * All adminMass overloads reach this one, with recipient UUID, recipient name, sender UUID and
     * override set to null.
     */
    public static MailNotificationContext adminMass(
            String senderName,
            BridgeMailOrigin origin,
            BridgeMailType mailType,
            int recipientCount,
            BigDecimal codPrice,
            String codPriceText,
            BigDecimal moneyAmount,
            long expirationTimestampMillis) {
        return new MailNotificationContext(null, null, null, senderName,
                origin, mailType, codPrice, codPriceText, moneyAmount,
                expirationTimestampMillis, recipientCount, null);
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
    public long getExpirationTimestampMillis() { return expirationTimestampMillis; }
    /**
     * True for any positive timestamp; the clamp guarantees no negatives.
     */
    public boolean hasExpiration() { return expirationTimestampMillis > 0L; }

    public int getRecipientCount() {
        return recipientCount;
    }

    /**
     * Separates an unset override from an explicit FALSE.
     */
    public boolean hasRecipientOnlineOverride() {
        return recipientOnlineOverride != null;
    }

    /**
     * Returns false for null as well as for FALSE.
     */
    public boolean isRecipientOnlineOverride() {
        return Boolean.TRUE.equals(recipientOnlineOverride);
    }

    /**
     * Both a sender UUID and PLAYER origin are required, so adminMass contexts always return
     * false.
     */
    public boolean hasPlayerSender() {
        return senderUuid != null && origin == BridgeMailOrigin.PLAYER;
    }

    /**
     * Returns false when the origin is null.
     */
    public boolean isAdminLikeMail() {
        return origin != null && origin.isAdminLike();
    }
}
