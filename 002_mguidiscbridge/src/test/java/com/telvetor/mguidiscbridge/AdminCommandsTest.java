/*
 * Drives the /mbdiscord admin subcommands from the console and from a joined op player, checking
 * the exact text each one prints. The first test builds a status report after one delivered and
 * one skipped DM. The second reloads with a changed config, then reloads again after DiscordSRV is
 * disabled. The third covers each outcome of testdm and testchannel. Config changes go through
 * harness.config, which saves config.yml and runs /mba discord reload, so each check sees the
 * reloaded values.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    private static final String PREFIX = "[MailboxGUI-DiscBridge] ";

    @TempDir
    Path folder;

    @Test
    void statusFillsEveryPlaceholderAndModeShowsLocal() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.optIn("Alice", "111");
            // Bob mails Alice, who opted in, and Carol, who did not, which gives one delivered and
            // one skipped DM. The delivered count is awaited because it can rise after the command
            // returns.
            harness.run("mail Bob Alice LETTER", "mail Bob Carol LETTER");
            harness.server.await(() -> harness.plugin.getNotificationStatsManager().getIndividualDelivered() == 1, 5000);

            List<String> status = harness.run("op Alice", "join Alice", "as Alice mbdiscord admin");
            // admin alone prints 28 lines: one leading line plus the same 27 lines that admin
            // status returns, as compared below.
            assertEquals(28, status.size());
            // No unreplaced placeholder in braces may remain in any line.
            assertTrue(status.stream().noneMatch(line -> line.contains("{") || line.contains("}")));
            assertTrue(status.contains("[Alice] Mass mail channel: Missing channel ID"));
            // Tracked events counts both mails, the delivered one and the skipped one.
            assertTrue(status.contains("[Alice] Tracked events: 2"));
            assertTrue(status.contains("[Alice] Individual DMs delivered: 1"));
            assertTrue(status.contains("[Alice] Individual DMs skipped: 1"));
            assertEquals(status.subList(1, 28), harness.run("as Alice mbdiscord admin status"));

            // Typed from the console, so the lines carry no [Alice] tag.
            List<String> mode = harness.run("mbdiscord admin mode");
            assertTrue(mode.contains("Mode: LOCAL"));
            assertTrue(mode.contains("Sends Discord notifications for mail delivered on this server."));
            // On the free edition, premium-only subcommands answer with a fixed notice.
            assertEquals(List.of(PREFIX + "Website update login is only required for DiscBridge Premium."),
                    harness.run("mbdiscord admin updatelogin set user secret"));
            assertEquals(List.of(PREFIX + "SpigotMC buyer linking is only prepared for DiscBridge Premium."),
                    harness.run("mbdiscord admin spigotlink MGUI-ABCD-EFGH"));
            assertEquals(List.of(PREFIX + "Unknown command. Use /mbdiscord help."), harness.run("mbdiscord admin dance"));
        }
    }

    @Test
    void reloadAppliesTheConfigAndAFailedReloadDisablesWithoutCompleting() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.config("admin-mass-mail-channel.channel-id", "999");
            assertTrue(harness.server.lines().contains(PREFIX + "MailboxGUI-DiscBridge reloaded."));
            assertTrue(harness.run("mbdiscord admin status").contains("Mass mail channel: Configured"));

            // With DiscordSRV disabled the next reload fails validation. The plugin disables
            // itself and must not print the reloaded line.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("DiscordSRV"));
            List<String> failed = harness.run("mbdiscord admin reload");
            assertFalse(harness.plugin.isEnabled());
            assertTrue(failed.contains("[SEVERE] [MailboxGUI-DiscBridge] MailboxGUI-DiscBridge reload validation failed. Disabling plugin."));
            assertFalse(failed.contains(PREFIX + "MailboxGUI-DiscBridge reloaded."));
        }
    }

    @Test
    void testDmAndTestChannelReportWhatHappened() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Bob", "quit Bob");
            harness.optIn("Alice", "111");
            assertEquals(List.of(PREFIX + "Usage: /mbdiscord admin testdm <player>"), harness.run("mbdiscord admin testdm"));
            assertEquals(List.of(PREFIX + "Player Zed was not found."), harness.run("mbdiscord admin testdm Zed"));
            assertEquals(List.of(PREFIX + "Bob has no linked Discord account."), harness.run("mbdiscord admin testdm Bob"));
            // The lowercase alice still finds Alice, so the player lookup ignores case.
            harness.run("mbdiscord admin testdm alice");
            harness.awaitLine("[Discord DM 111] This is a test Discord DM from Minecraft Server.");
            harness.awaitLine(PREFIX + "Test Discord DM sent to Alice.");

            // With no channel ID set, the command stops before it sends anything.
            assertEquals(List.of(PREFIX + "No admin mass mail channel ID is set in config.yml."), harness.run("mbdiscord admin testchannel"));
            harness.config("admin-mass-mail-channel.channel-id", "999");
            harness.run("mbdiscord admin testchannel");
            // The test post fills its placeholders with empty values, hence the trailing space and
            // the double space before player(s).
            harness.awaitLine("[Discord #999] **Mass mail on Minecraft Server** ");
            harness.awaitLine("[Discord #999] CONSOLE sent mail to  player(s).");
            harness.awaitLine(PREFIX + "Test message sent to the admin mass mail channel.");

            // A non-numeric channel ID makes the send fail, and the command reports that.
            harness.config("admin-mass-mail-channel.channel-id", "general");
            harness.run("mbdiscord admin testchannel");
            harness.awaitLine(PREFIX + "Could not send the test message to the admin mass mail channel.");
            // With an ID still set, the disabled message shows that the enabled flag is checked
            // first.
            harness.config("admin-mass-mail-channel.enabled", false);
            assertEquals(List.of(PREFIX + "The admin mass mail channel is disabled in config.yml."), harness.run("mbdiscord admin testchannel"));
        }
    }
}
