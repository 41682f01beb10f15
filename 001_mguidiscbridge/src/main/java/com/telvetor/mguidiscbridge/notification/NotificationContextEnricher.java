/*
 * Transforms a notification context; the service ignores null returns and runtime failures.
 */
package com.telvetor.mguidiscbridge.notification;

@FunctionalInterface
public interface NotificationContextEnricher {
    MailNotificationContext enrich(MailNotificationContext context);
}
