/*
 * Drives the bridge's admin side by feeding console commands to a fresh harness in each test. It
 * then checks the printed lines, the config.yml written to disk and the status object found
 * through Bukkit's services manager. Each test opens the harness in try-with-resources over its
 * own JUnit temp folder, so no plugin state or file carries over between tests. The harness's
 * "discord disconnect" and "discord connect" commands are used to show what changes while
 * DiscordSRV is not connected.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin commands, typed as MailboxGUI's `/mba discord <args>`, and the service MailboxGUI reads.
 */
class AdminCommandsTest {

    /**
     * Prefix the plugin puts on its console replies. Help entries and status lines without it are
     * matched as whole lines.
     */
    private static final String PREFIX = "[MailboxGUI-DiscBridge] ";

    @TempDir
    Path folder;

    @Test
    void helpStatusAndModeAnswer() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            List<String> help = harness.run("mba discord help");
            assertTrue(help.contains("  /mba discord status - Show the bridge status."));
            assertTrue(help.contains("Page 1/2 - Use /mba discord help <page>."));
            assertTrue(harness.run("mba discord help 2").contains("  /mba discord update confirm - Download the update for the next restart."));

            List<String> status = harness.run("mba discord status");
            // The status holds exactly 29 lines, and none may keep a "{" or "}", which catches any
            // placeholder left unreplaced.
            assertEquals(29, status.size());
            assertTrue(status.stream().noneMatch(line -> line.contains("{") || line.contains("}")));
            assertTrue(status.contains(PREFIX + "Discord: Enabled | Linking: Enabled | Player commands: Enabled"));
            assertTrue(status.contains(PREFIX + "DiscBridge 2.1.0 (protocol 1) meets MailboxGUI's requirements: version 1.1.0+, protocols 1-1."));

            assertTrue(harness.run("mba discord mode").contains("Sends Discord notifications for mail delivered on this server."));
            // An unknown subcommand yields exactly one line and nothing else.
            assertEquals(List.of(PREFIX + "Unknown command. Use help to list the commands."), harness.run("mba discord dance"));
        }
    }

    @Test
    void playerCommandsSwitchIsWrittenToConfig() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            assertEquals(List.of(PREFIX + "Player Discord commands: Disabled"), harness.run("mba discord playercommands off"));
            // Read back with a default of true, so false proves the switch reached the file on
            // disk and not just memory.
            assertFalse(YamlConfiguration.loadConfiguration(harness.dataFile("config.yml")).getBoolean("player-commands.enabled", true));
            assertFalse(harness.plugin.getConfigManager().isPlayerCommandsAvailable());
            assertEquals(List.of(PREFIX + "Usage: /mba discord playercommands <on|off>"), harness.run("mba discord playercommands maybe"));
            // Once DiscordSRV is disconnected, turning player commands on is refused, though
            // turning them off above went through.
            harness.run("discord disconnect");
            assertEquals(List.of(PREFIX + "Discord commands are unavailable: DiscordSRV is not connected or account linking is off."),
                    harness.run("mba discord playercommands on"));
            harness.run("discord connect", "mba discord playercommands on");
            // Read with a default of false this time, so true shows the second attempt, made after
            // reconnecting, was written.
            assertTrue(YamlConfiguration.loadConfiguration(harness.dataFile("config.yml")).getBoolean("player-commands.enabled", false));
        }
    }

    @Test
    void theServiceReportsItsStatusAndProtocol() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            MailboxDiscordApi service = Bukkit.getServicesManager().load(MailboxDiscordApi.class);
            // The status is compared as a whole value. Connected, the first four flags are true;
            // after a disconnect only the second and third drop to false, while version 2.1.0 and
            // protocol 1 stay.
            assertEquals(new MailboxDiscordApi.Status(true, true, true, true, "2.1.0", "", 1), service.getStatus());
            harness.run("discord disconnect");
            assertEquals(new MailboxDiscordApi.Status(true, false, false, true, "2.1.0", "", 1), service.getStatus());
        }
    }

    @Test
    void reloadAppliesTheConfigAndAFailedReloadDisables() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // The reload message is expected right after a key is set through the harness, and the
            // next assertion depends on it.
            harness.config("admin-mass-mail-channel.channel-id", "999");
            assertTrue(harness.server.lines().contains(PREFIX + "MailboxGUI-DiscBridge reloaded."));
            assertTrue(harness.run("mba discord status").contains("Mass mail channel: Configured"));

            // With DiscordSRV disabled, the reload fails and disables the bridge itself. The
            // reload line must still appear exactly once, from the earlier successful reload.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("DiscordSRV"));
            harness.run("mba discord reload");
            assertFalse(harness.plugin.isEnabled());
            assertEquals(1, harness.server.lines().stream().filter((PREFIX + "MailboxGUI-DiscBridge reloaded.")::equals).count());
        }
    }

    @Test
    void testDmAndTestChannelReportWhatHappened() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Bob joins and quits so the server knows him, but he never gets a Discord link.
            harness.run("join Bob", "quit Bob");
            harness.optIn("Alice", "111");
            assertEquals(List.of(PREFIX + "Usage: /mba discord testdm <player>"), harness.run("mba discord testdm"));
            assertEquals(List.of(PREFIX + "Bob has no linked Discord account."), harness.run("mba discord testdm Bob"));
            harness.run("mba discord testdm Alice");
            harness.awaitLine("[Discord DM 111] This is a test Discord DM from Minecraft Server.");
            harness.awaitLine(PREFIX + "Test Discord DM sent to Alice.");

            // Without a channel ID the test message is refused outright. Once "999" is set, it is
            // posted to that channel as a mass mail notice.
            assertEquals(List.of(PREFIX + "No admin mass mail channel ID is set in config.yml."), harness.run("mba discord testchannel"));
            harness.config("admin-mass-mail-channel.channel-id", "999");
            harness.run("mba discord testchannel");
            harness.awaitLine("[Discord #999] CONSOLE sent mail to  player(s).");
            harness.awaitLine(PREFIX + "Test message sent to the admin mass mail channel.");
            assertTrue(harness.server.lines().stream().anyMatch(line -> line.startsWith("[Discord #999] **Mass mail on Minecraft Server**")));
        }
    }
}
