package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MassMailTest {

    private static final String ALICE_DM = "[Discord DM 111] Console sent you a letter.";
    private static final String BOB_DM = "[Discord DM 222] Console sent you a letter.";

    @TempDir
    Path folder;

    private StandInHarness start() throws Exception {
        StandInHarness harness = StandInHarness.start(folder);
        harness.config("admin-mass-mail-channel.channel-id", "999");
        harness.config("admin-mass-mail-direct-messages.enabled", true);
        // Two seconds is 40 ticks at 20 ticks per second, which the tick(39) and tick(1) steps
        // below rely on.
        harness.config("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 2);
        harness.optIn("Alice", "111");
        harness.optIn("Bob", "222");
        return harness;
    }

    @Test
    void massMailPostsTheChannelNoticeAndQueuesDirectMessages() throws Exception {
        try (StandInHarness harness = start()) {
            harness.config("admin-mass-mail-direct-messages.enabled", false);
            // The third recipient never opted in but still counts in the channel notice, giving 3.
            harness.run("massmail Console LETTER Alice,Bob,Carol");
            harness.server.tick(200);
            Thread.sleep(100);
            assertTrue(harness.server.lines().contains("[Discord #999] Console sent mail to 3 player(s)."));
            assertEquals(0, harness.count(ALICE_DM) + harness.count(BOB_DM), "no DM with the mass DM option off");

            harness.config("admin-mass-mail-direct-messages.enabled", true);
            harness.config("admin-mass-mail-channel.mention-everyone", true);
            harness.run("massmail Console LETTER Alice,Bob,Carol");

            // The short sleep lets the asynchronous channel post land.
            Thread.sleep(300);
            assertTrue(harness.server.lines().contains("[Discord #999] **Mass mail on Minecraft Server** @everyone"));
            assertEquals(0, harness.count(ALICE_DM), "no DM of the delivery's own");
            // The first DM is not sent at once; one job is still waiting in the queue behind it.
            assertEquals(1, harness.plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount(), "Bob waits behind Alice");

            // After 39 ticks nothing has been sent; the 40th tick releases the first DM, and 40
            // more release the second.
            harness.server.tick(39);
            Thread.sleep(100);
            assertEquals(0, harness.count(ALICE_DM));
            harness.server.tick(1);
            harness.server.await(() -> harness.count(ALICE_DM) == 1, 5000);
            assertEquals(0, harness.count(BOB_DM));
            harness.server.tick(40);
            harness.server.await(() -> harness.count(BOB_DM) == 1, 5000);
            // Two hundred more ticks show that no DM is sent twice.
            harness.server.tick(200);
            Thread.sleep(100);
            assertEquals(1, harness.count(ALICE_DM));
            assertEquals(1, harness.count(BOB_DM));
        }
    }

    @Test
    void overTheLimitChannelOnlySendsNoDmsAndSendFirstMaxSendsTheFirst() throws Exception {
        try (StandInHarness harness = start()) {
            // Two eligible recipients exceed a limit of 1, so the default behavior posts the
            // channel notice only and queues nothing.
            harness.config("admin-mass-mail-direct-messages.max-eligible-recipients", 1);
            harness.run("massmail Console LETTER Alice,Bob");
            assertEquals(0, harness.plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount());
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] Admin mass mail DMs skipped because "
                    + "eligible recipients (2) exceeded the configured limit (1). Channel notice only."));

            // send_first_max sends to the first recipient only, up to the limit.
            harness.config("admin-mass-mail-direct-messages.over-limit-behavior", "send_first_max");
            harness.run("massmail Console PACKAGE Alice,Bob");
            harness.server.tick(200);
            harness.awaitLine("[Discord DM 111] Console sent you a package.");
            harness.server.tick(200);
            Thread.sleep(100);
            assertEquals(0, harness.count(ALICE_DM) + harness.count(BOB_DM), "channel_only sent none");
            assertEquals(1, harness.count("[Discord DM 111] Console sent you a package."));
            assertEquals(0, harness.count("[Discord DM 222] Console sent you a package."));
        }
    }

    @Test
    void aFailedQueuedDmIsRetriedUpToMaxRetries() throws Exception {
        try (StandInHarness harness = start()) {
            harness.config("admin-mass-mail-direct-messages.queue.retry-delay-seconds", 1);
            // Unlinking right after the mass mail makes the first queued attempt fail, which
            // counts as skipped.
            harness.run("massmail Console LETTER Alice", "discord unlink Alice");
            long skipped = harness.plugin.getNotificationStatsManager().getIndividualSkipped();

            harness.server.tick(40);
            assertEquals(skipped + 1, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
            // After relinking, the retry one second (20 ticks) later succeeds.
            harness.run("discord link Alice 111");
            harness.server.tick(20);
            assertTrue(harness.server.await(() -> harness.count(ALICE_DM) == 1, 5000), "retried DM");

            // With max-retries 0, the failed attempt is not retried, so relinking sends nothing.
            harness.config("admin-mass-mail-direct-messages.queue.max-retries", 0);
            harness.run("massmail Console PACKAGE Alice", "discord unlink Alice");
            harness.server.tick(40);
            assertEquals(skipped + 2, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
            harness.run("discord link Alice 111");
            harness.server.tick(100);
            Thread.sleep(100);
            assertEquals(0, harness.count("[Discord DM 111] Console sent you a package."));
        }
    }
}
