/*
 * Counts notification outcomes in six thread-safe counters. They are split between per-recipient
 * direct messages and admin mass-mail channel notices, and each group has delivered, skipped and
 * failed tallies. Senders call the record methods as results arrive and readers take the current
 * totals. Nothing here decrements or resets them, so each value only grows from zero for the life
 * of the instance.
 */
package com.telvetor.mguidiscbridge.notification;

import java.util.concurrent.atomic.AtomicLong;

public final class NotificationStatsManager {
    /**
     * AtomicLong lets send callbacks on any thread bump a counter without extra locking.
     */
    private final AtomicLong individualDelivered = new AtomicLong();
    private final AtomicLong individualSkipped = new AtomicLong();
    private final AtomicLong individualFailed = new AtomicLong();
    private final AtomicLong massDelivered = new AtomicLong();
    private final AtomicLong massSkipped = new AtomicLong();
    private final AtomicLong massFailed = new AtomicLong();

    public void recordIndividualDelivered() {
        individualDelivered.incrementAndGet();
    }

    public void recordIndividualSkipped() {
        individualSkipped.incrementAndGet();
    }

    public void recordIndividualFailed() {
        individualFailed.incrementAndGet();
    }

    public void recordMassDelivered() {
        massDelivered.incrementAndGet();
    }

    public void recordMassSkipped() {
        massSkipped.incrementAndGet();
    }

    public void recordMassFailed() {
        massFailed.incrementAndGet();
    }

    public long getIndividualDelivered() {
        return individualDelivered.get();
    }

    public long getIndividualSkipped() {
        return individualSkipped.get();
    }

    public long getIndividualFailed() {
        return individualFailed.get();
    }

    public long getMassDelivered() {
        return massDelivered.get();
    }

    public long getMassSkipped() {
        return massSkipped.get();
    }

    public long getMassFailed() {
        return massFailed.get();
    }
}
