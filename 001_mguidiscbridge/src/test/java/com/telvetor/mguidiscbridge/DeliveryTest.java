/*
 * Checks the path from a delivered MailboxGUI mail to a Discord DM or channel post. The harness's
 * "mail" and "massmail" commands, or a raw MailboxMailDeliveredEvent, go in, and printed "[Discord
 * DM id]" and "[Discord #channel]" lines come out. Skipped sends are read from the plugin's
 * NotificationStatsManager. Failed sends are read from data/notification-outbox.yml, which
 * outlives a restart on the same folder. Output can arrive after the command returns, so tests
 * wait with awaitLine or server.await and tick the server before counting.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class DeliveryTest {

    /**
     * Alice is opted in with Discord ID 111, so her DMs print with this prefix.
     */
    private static final String DM = "[Discord DM 111] ";

    @TempDir
    Path folder;

    @Test
    void eachMailTypeUsesItsTemplateWithMessageExpiryAndOptionalSections() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Bob", "quit Bob");
            harness.optIn("Alice", "111");
            // Seven mails, one of each type. The LETTER's message text must never appear. The
            // PACKAGE message is escaped for Discord markdown, so "Hello *there*!" prints as Hello
            // \*there\*\!. The COD price 3 prints as 3.00, and only COD_PACKAGE carries an expiry.
            harness.run("mail Bob Alice LETTER message Not shown", "mail Bob Alice BOOK_LETTER",
                    "mail Bob Alice PACKAGE message Hello *there*!", "mail Bob Alice COD_PACKAGE cod=3 expires=30 message Pay me",
                    "mail Bob Alice COD_ITEM_CURRENCY_PAYMENT", "mail Bob Alice RETURNED_COD_PACKAGE", "mail Bob Alice MONEY_MAIL money=20");

            harness.awaitLine(DM + "Bob sent you a letter.");
            harness.awaitLine(DM + "Bob sent you a book letter.");
            harness.awaitLine(DM + "Bob sent you a package.");
            harness.awaitLine(DM + "Hello \\*there\\*\\!");
            harness.awaitLine(DM + "Bob sent you a cash on delivery package. Price: 3.00");
            harness.awaitLine(DM + "Pay me");
            harness.awaitLine(DM + "Bob paid for your cash on delivery package.");
            harness.awaitLine(DM + "A returned cash on delivery package arrived from Bob.");
            harness.awaitLine(DM + "Bob sent you 20.");
            // The two "Message:" lines come from PACKAGE and COD_PACKAGE, the only mails here
            // whose message is shown.
            assertEquals(2, harness.count(DM + "Message:"));
            assertEquals(1, harness.server.lines().stream().filter(line -> line.startsWith(DM + "Expires: ")).count());
            assertEquals(0, harness.count(DM + "Not shown"));
        }
    }

    @Test
    void theRecipientsDiscordLanguageIsUsed() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.optIn("Alice", "111");
            // Alice picks German while online, then leaves, so the letter goes to her as an
            // offline player. Each line of the bundled German dm-letter template must arrive with
            // {server} and {sender} filled in.
            harness.run("join Alice", "as Alice mb settings discord language Deutsch", "quit Alice", "mail Bob Alice LETTER");
            for (String line : StandInHarness.bundled("disclanguage/messages_de.yml").getStringList("messages.dm-letter")) {
                harness.awaitLine(DM + line.replace("{server}", "Minecraft Server").replace("{sender}", "Bob"));
            }
        }
    }

    @Test
    void noDirectMessageWhereTheRulesSayNo() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Carol is linked but never opted in, and Dave never joined. Alice is online with
            // online DMs off, so all three of the first letters are skipped.
            harness.run("join Bob", "quit Bob", "join Carol", "discord link Carol 333", "quit Carol");
            harness.optIn("Alice", "111");

            harness.run("mail Bob Carol LETTER", "mail Bob Dave LETTER", "join Alice", "mail Bob Alice LETTER");
            skipped(harness, 3);
            harness.run("as Alice mb settings discord online on", "mail Bob Alice PACKAGE");
            harness.awaitLine(DM + "Bob sent you a package.");
            harness.run("as Alice mb settings discord online off");
            // After Alice turned online DMs off, the test still expects the book letter once the
            // server default for online players is set to true.
            harness.config("direct-messages.send-to-online-players-by-default", true);
            harness.run("mail Bob Alice BOOK_LETTER");
            harness.awaitLine(DM + "Bob sent you a book letter.");

            // With Bob and admin mail both ignored, four more letters are skipped: from Bob, from
            // Console, and from Bob with API and SYSTEM origins. That brings the count to 7, while
            // Carol's returned COD package still goes out.
            harness.run("as Alice mb settings discord ignore Bob", "as Alice mb settings discord ignoreadmin", "quit Alice",
                    "mail Bob Alice LETTER", "mail Console Alice LETTER", "mail Bob Alice LETTER origin=API",
                    "mail Bob Alice LETTER origin=SYSTEM");
            skipped(harness, 7);
            harness.run("mail Carol Alice RETURNED_COD_PACKAGE");
            harness.awaitLine(DM + "A returned cash on delivery package arrived from Carol.");

            // Turning DMs off globally skips even Carol's letter, the eighth skip.
            harness.config("direct-messages.enabled", false);
            harness.run("mail Carol Alice LETTER");
            skipped(harness, 8);

            harness.config("direct-messages.enabled", true);
            // The same event object is fired twice, and only one DM may result. The 20 extra ticks
            // give a second send time to show up before counting.
            MailboxMailDeliveredEvent event = new MailboxMailDeliveredEvent("event-1", "mail-1", MailDeliveryOrigin.PLAYER,
                    MailDeliveryType.MONEY_MAIL, StandInServer.offlineUuid("Alice"), "Alice", StandInServer.offlineUuid("Carol"),
                    "Carol", null, 7D, null, 0L, false);
            Bukkit.getPluginManager().callEvent(event);
            Bukkit.getPluginManager().callEvent(event);
            harness.awaitLine(DM + "Carol sent you 7.");
            harness.server.tick(20);
            assertEquals(1, harness.count(DM + "Carol sent you 7."));
        }
    }

    @Test
    void aFailedSendIsKeptInTheOutboxAndARestartResumesIt() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.optIn("Alice", "111");
            harness.run("discord disconnect", "mail Console Alice PACKAGE");
            harness.awaitLine("[WARNING] [MailboxGUI-DiscBridge] Discord notification retry scheduled: id="
                    + pendingId(harness) + ", attempt=1");
        }
        Path outbox = folder.resolve("plugins/MailboxGUI-DiscBridge/data/notification-outbox.yml");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(outbox.toFile());
        String key = stored.getConfigurationSection("pending").getKeys(false).iterator().next();
        assertEquals(1, stored.getInt("pending." + key + ".attempts"));
        stored.set("pending." + key + ".next-attempt", 0L);
        stored.save(outbox.toFile());

        try (StandInHarness restarted = StandInHarness.start(folder)) {
            restarted.server.tick(100);
            restarted.awaitLine(DM + "Console sent you a package.");
            assertTrue(restarted.server.await(() -> YamlConfiguration.loadConfiguration(outbox.toFile())
                    .getConfigurationSection("pending") == null, 5000));
        }
    }

    /**
     * Waits until the skip count reaches the target, then ticks 5 more so an extra skip would also
     * show, and asserts the exact count.
     */
    private static void skipped(StandInHarness harness, long count) throws InterruptedException {
        harness.server.await(() -> harness.plugin.getNotificationStatsManager().getIndividualSkipped() >= count, 5000);
        harness.server.tick(5);
        assertEquals(count, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
    }

    /**
     * Waits for the outbox file, then returns its first pending key, which the retry warning
     * quotes as the id.
     */
    private static String pendingId(StandInHarness harness) throws InterruptedException {
        harness.server.await(() -> harness.dataFile("data/notification-outbox.yml").exists(), 5000);
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(harness.dataFile("data/notification-outbox.yml"));
        return stored.getConfigurationSection("pending").getKeys(false).iterator().next();
    }

    @Test
    void massMailPostsTheNoticeAndQueuesDirectMessagesWithinTheLimit() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.config("admin-mass-mail-channel.channel-id", "999");
            harness.config("admin-mass-mail-channel.mention-everyone", true);
            harness.config("admin-mass-mail-direct-messages.enabled", true);
            harness.config("admin-mass-mail-direct-messages.queue.delay-between-dms-seconds", 1);
            harness.optIn("Alice", "111");
            harness.optIn("Bob", "222");

            harness.run("massmail Console LETTER Alice,Bob,Carol expires=60");
            harness.awaitLine("[Discord #999] **Mass mail on Minecraft Server** @everyone");
            harness.awaitLine("[Discord #999] Console sent mail to 3 player(s).");
            harness.server.tick(20);
            harness.awaitLine(DM + "Console sent you a letter.");
            harness.server.tick(20);
            harness.awaitLine("[Discord DM 222] Console sent you a letter.");

            // With a limit of 1 and two eligible recipients, the default behaviour logs the limit
            // and sends no package DMs. send_first_max instead sends only to the first recipient,
            // Alice.
            harness.config("admin-mass-mail-direct-messages.max-eligible-recipients", 1);
            harness.run("massmail Console PACKAGE Alice,Bob");
            assertTrue(harness.server.lines().stream().anyMatch(line -> line.contains("exceeded the configured limit (1)")));
            harness.config("admin-mass-mail-direct-messages.over-limit-behavior", "send_first_max");
            harness.run("massmail Console BOOK_LETTER Alice,Bob");
            harness.server.tick(60);
            harness.awaitLine(DM + "Console sent you a book letter.");
            harness.server.tick(60);
            // A short sleep lets any late DM to Bob, or any package DM, land before the zero
            // counts are checked.
            Thread.sleep(100);
            assertEquals(0, harness.count("[Discord DM 222] Console sent you a book letter."));
            assertEquals(0, harness.count(DM + "Console sent you a package."));
        }
    }
}
