/*
 * Drives the massmail console command through StandInHarness and checks both things admin mass
 * mail produces: a notice in Discord channel 999, and direct messages that a queue sends one at a
 * time after a delay. start() sets the channel, turns DMs on with a 2-second gap and opts in Alice
 * and Bob. Each config call saves the file and reloads the plugin. The tests cover queue order,
 * the over-limit behaviours and retries after a failed DM.
 */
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
        // Two seconds is the gap that the tests cover by ticking 40 between one DM and the next.
        harness.config("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 2);
        harness.optIn("Alice", "111");
        harness.optIn("Bob", "222");
        return harness;
    }

    @Test
    void massMailPostsTheChannelNoticeAndQueuesDirectMessages() throws Exception {
        try (StandInHarness harness = start()) {
            harness.config("admin-mass-mail-channel.mention-everyone", true);
            // Carol was never opted in, so three players get mail but only Alice and Bob can get a
            // DM.
            harness.run("massmail Console LETTER Alice,Bob,Carol");

            harness.awaitLine("[Discord #999] **Mass mail on Minecraft Server** @everyone");
            harness.awaitLine("[Discord #999] Console sent mail to 3 player(s).");
            // One job stays queued right after the command; as the message says, Bob waits behind
            // Alice.
            assertEquals(1, harness.plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount(), "Bob waits behind Alice");
            assertEquals(0, harness.count(ALICE_DM), "admin mass mail is not DMed per delivery");

            harness.server.tick(40);
            harness.awaitLine(ALICE_DM);
            assertEquals(0, harness.count(BOB_DM));
            harness.server.tick(40);
            harness.awaitLine(BOB_DM);

            // With expires=60 the notice gains an Expires line whose exact text is not fixed here,
            // so only its start is matched.
            harness.run("massmail Console PACKAGE Alice expires=60");
            harness.awaitLine("[Discord #999] Console sent mail to 1 player(s).");
            assertTrue(harness.server.await(() -> harness.server.lines().stream()
                    .anyMatch(line -> line.startsWith("[Discord #999] Expires: ")), 5000));
        }
    }

    @Test
    void overTheLimitChannelOnlySendsNoDmsAndSendFirstMaxSendsTheFirst() throws Exception {
        try (StandInHarness harness = start()) {
            // Two eligible recipients against a limit of 1 makes the default behaviour drop every
            // DM and post the channel notice only, as the logged line states.
            harness.config("admin-mass-mail-direct-messages.max-eligible-recipients", 1);
            harness.run("massmail Console LETTER Alice,Bob");
            assertEquals(0, harness.plugin.getAdminMassDirectMessageQueueManager().getQueuedJobCount());
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] Admin mass mail DMs skipped because "
                    + "eligible recipients (2) exceeded the configured limit (1). Channel notice only."));

            // send_first_max keeps DMs for the first recipients up to the limit, so Alice, listed
            // first, is the only one messaged.
            harness.config("admin-mass-mail-direct-messages.over-limit-behavior", "send_first_max");
            harness.run("massmail Console PACKAGE Alice,Bob");
            harness.server.tick(200);
            harness.awaitLine("[Discord DM 111] Console sent you a package.");
            harness.server.tick(200);
            // The extra ticks and the short sleep give any DM to Bob time to show up before its
            // absence is asserted.
            Thread.sleep(100);
            assertEquals(0, harness.count("[Discord DM 222] Console sent you a package."));
            assertEquals(0, harness.count(ALICE_DM));
        }
    }

    @Test
    void aFailedQueuedDmIsRetriedUpToMaxRetries() throws Exception {
        try (StandInHarness harness = start()) {
            harness.config("admin-mass-mail-direct-messages.queue.retry-delay-seconds", 1);
            // Unlinking right after queuing makes the DM fail when the delay ends, and the
            // individual-failed counter records that.
            harness.run("massmail Console LETTER Alice", "discord unlink Alice");

            harness.server.tick(40);
            assertTrue(harness.server.await(() -> harness.plugin.getNotificationStatsManager().getIndividualFailed() == 1, 5000),
                    "the DM to the remembered but unlinked Discord user fails");
            harness.run("discord link Alice 111");
            // A retry delay of 1 second is covered by 20 ticks, so relinking lets the retry
            // deliver the letter.
            harness.server.tick(20);
            harness.awaitLine(ALICE_DM);

            // With no retries allowed, the failed package DM is dropped, so relinking later brings
            // no DM.
            harness.config("admin-mass-mail-direct-messages.queue.max-retries", 0);
            harness.run("massmail Console PACKAGE Alice", "discord unlink Alice");
            harness.server.tick(40);
            assertTrue(harness.server.await(() -> harness.plugin.getNotificationStatsManager().getIndividualFailed() == 2, 5000));
            harness.run("discord link Alice 111");
            harness.server.tick(100);
            Thread.sleep(100);
            assertEquals(0, harness.count("[Discord DM 111] Console sent you a package."));
        }
    }
}
