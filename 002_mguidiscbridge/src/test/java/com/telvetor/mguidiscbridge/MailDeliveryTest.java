/*
 * Sends mail through the harness and checks the Discord DMs that the bridge writes for each
 * recipient. Tests cover one template per mail type with formatted amounts, the expiry line, the
 * recipient's chosen template language and its fallback, the rules that skip a DM, and the
 * dropping of repeated events. A recipient opts in by linking a Discord ID and enabling DMs. A
 * delivered DM shows up as a console line tagged with that ID, while a skipped one only raises a
 * counter in the notification stats. Config changes go through harness.config, which saves the
 * file and reloads.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class MailDeliveryTest {

    @TempDir
    Path folder;

    @Test
    void eachMailTypeReachesTheRecipientWithItsOwnTemplate() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // The color code in server-name is stripped in the DM heading, which reads Gold
            // Server.
            harness.config("server-name", "&6Gold Server");
            harness.run("join Bob", "quit Bob");
            harness.optIn("Alice", "111");
            harness.run("mail Bob Alice LETTER", "mail Bob Alice BOOK_LETTER", "mail Bob Alice PACKAGE",
                    "mail Bob Alice COD_PACKAGE cod=12.5", "mail Bob Alice COD_ITEM_CURRENCY_PAYMENT cod=7",
                    "mail Bob Alice RETURNED_COD_PACKAGE", "mail Bob Alice MONEY_MAIL money=250");

            harness.awaitLine("[Discord DM 111] Bob sent you a letter.");
            harness.awaitLine("[Discord DM 111] Bob sent you a book letter.");
            harness.awaitLine("[Discord DM 111] Bob sent you a package.");
            // Cash on delivery amounts get two decimals, so 12.5 becomes 12.50 and 7 becomes 7.00,
            // while the MONEY_MAIL amount 250 keeps its plain form.
            harness.awaitLine("[Discord DM 111] Bob sent you a cash on delivery package. Price: 12.50");
            harness.awaitLine("[Discord DM 111] Bob paid 7.00 for your cash on delivery package.");
            harness.awaitLine("[Discord DM 111] A returned cash on delivery package arrived from Bob.");
            harness.awaitLine("[Discord DM 111] Bob sent you 250.");
            // Each of the seven mails gets the same heading line with the server name.
            assertEquals(7, harness.count("[Discord DM 111] **New mail on Gold Server**"));
        }
    }

    @Test
    void anExpiringMailUsesTheExpireTemplateWithItsDate() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.optIn("Alice", "111");
            // expires=90 gives the mail an expiry, so a line with the date follows the money DM.
            harness.run("mail Bob Alice MONEY_MAIL money=5 expires=90");

            harness.awaitLine("[Discord DM 111] Bob sent you 5.");
            // The pattern checks for a month name, a day with an ordinal suffix and a four-digit
            // year followed by more text, because the actual date depends on when the test runs.
            assertTrue(harness.server.await(() -> harness.server.lines().stream().anyMatch(line -> line.matches(
                    "\\[Discord DM 111] Expires: [A-Z][a-z]+ \\d{1,2}(st|nd|rd|th), \\d{4} .+")), 5000));
        }
    }

    @Test
    void theRecipientsDiscordLanguageIsUsedWithEnglishForAnEmptyTemplate() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Alice picks Deutsch, so her DMs use the German template file, and each bundled
            // German dm-letter line is expected with the server and sender filled in.
            harness.run("join Alice", "discord link Alice 111", "as Alice mbdiscord enable",
                    "as Alice mbdiscord language Deutsch", "quit Alice", "mail Bob Alice LETTER");
            for (String line : StandInHarness.bundled("disclanguage/messages_de.yml").getStringList("messages.dm-letter")) {
                harness.awaitLine("[Discord DM 111] " + line.replace("{server}", "Minecraft Server").replace("{sender}", "Bob"));
            }

            YamlConfiguration german = YamlConfiguration.loadConfiguration(harness.dataFile("disclanguage/messages_de.yml"));
            // Emptying the German package template makes the bridge fall back to the English one
            // after the reload.
            german.set("messages.dm-package", List.of());
            german.save(harness.dataFile("disclanguage/messages_de.yml"));
            harness.run("mbdiscord admin reload", "mail Bob Alice PACKAGE");
            harness.awaitLine("[Discord DM 111] Bob sent you a package.");
        }
    }

    @Test
    void noDirectMessageWhereTheRulesSayNo() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Carol links Discord without opting in, and Dave does neither, so both of their
            // letters are skipped.
            harness.run("join Bob", "quit Bob", "join Carol", "discord link Carol 333", "quit Carol", "join Dave", "quit Dave");
            harness.optIn("Alice", "111");

            harness.run("mail Bob Carol LETTER", "mail Bob Dave LETTER");
            assertEquals(2, harness.plugin.getNotificationStatsManager().getIndividualSkipped());

            // Alice is online, and by default no DM goes to an online player, which is the third
            // skip.
            harness.run("join Alice", "mail Bob Alice LETTER");
            assertEquals(3, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
            // First her own online setting and then the server default each allow a DM while she
            // is online.
            harness.run("as Alice mbdiscord online on", "mail Bob Alice PACKAGE");
            harness.awaitLine("[Discord DM 111] Bob sent you a package.");
            harness.run("as Alice mbdiscord online off");
            harness.config("direct-messages.send-to-online-players-by-default", true);
            harness.run("mail Bob Alice BOOK_LETTER");
            harness.awaitLine("[Discord DM 111] Bob sent you a book letter.");

            // These four mails are all skipped, raising the count from 3 to 7. Bob is ignored, and
            // ignoreadmin covers the Console sender.
            harness.run("as Alice mbdiscord ignore Bob", "as Alice mbdiscord ignoreadmin", "quit Alice",
                    "mail Bob Alice LETTER", "mail Console Alice LETTER", "mail Bob Alice LETTER origin=API",
                    "mail Bob Alice LETTER origin=SYSTEM");
            assertEquals(7, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
            // Carol is not ignored, so her returned package still reaches Alice.
            harness.run("mail Carol Alice RETURNED_COD_PACKAGE");
            harness.awaitLine("[Discord DM 111] A returned cash on delivery package arrived from Carol.");

            // With DMs disabled server-wide, even Carol's letter is skipped, and no letter DM from
            // Bob or Carol was printed at any point.
            harness.config("direct-messages.enabled", false);
            harness.run("mail Carol Alice LETTER");
            assertEquals(8, harness.plugin.getNotificationStatsManager().getIndividualSkipped());
            assertEquals(0, harness.count("[Discord DM 111] Bob sent you a letter."));
            assertEquals(0, harness.count("[Discord DM 111] Carol sent you a letter."));
        }
    }

    @Test
    void aRepeatedEventIdIsDroppedWhileRemembered() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.optIn("Alice", "111");
            // A hand-built event with a fixed event ID, admin origin and the sender name
            // Postmaster; the same object is fired twice.
            MailboxMailDeliveredEvent event = new MailboxMailDeliveredEvent("event-1", "mail-1", MailDeliveryOrigin.ADMIN,
                    MailDeliveryType.LETTER, StandInServer.offlineUuid("Alice"), "Alice", null, "Postmaster",
                    null, null, null, 0L, false);

            Bukkit.getPluginManager().callEvent(event);
            Bukkit.getPluginManager().callEvent(event);
            harness.awaitLine("[Discord DM 111] Postmaster sent you a letter.");
            // Twenty ticks give a second copy time to show up before the count is taken.
            harness.server.tick(20);
            assertEquals(1, harness.count("[Discord DM 111] Postmaster sent you a letter."));

            // With duplicate protection off, both repeats are delivered, for three letters in
            // total.
            harness.config("duplicate-protection.enabled", false);
            Bukkit.getPluginManager().callEvent(event);
            Bukkit.getPluginManager().callEvent(event);
            harness.server.await(() -> harness.count("[Discord DM 111] Postmaster sent you a letter.") == 3, 5000);
            assertEquals(3, harness.count("[Discord DM 111] Postmaster sent you a letter."));
        }
    }
}
