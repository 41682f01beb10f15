/*
 * Starts the plugin beside MailboxGUI and DiscordSRV and checks that it runs as the Free edition.
 * It also checks that the plugin refuses to enable when MailboxGUI's own config says PREMIUM, and
 * that it logs the required pairing.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path folder;

    @Test
    void startsBesideMailboxGuiAndDiscordSrvAsTheFreeEdition() throws Exception {
        // startAsIs writes no plugin config first, unlike start.
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertTrue(harness.plugin.isEnabled());
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("MailboxGUI"));
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("DiscordSRV"));
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] Edition: Free"));
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] MailboxGUI-DiscBridge v2.0.0 enabled."));
            // Console help lines carry no player prefix, so the line starts with the command.
            assertTrue(harness.run("mbdiscord help").stream().anyMatch(line -> line.startsWith("/mbdiscord status")));
        }
    }

    @Test
    void mailboxGuiPremiumIsRefused() throws Exception {
        // Written before the server starts so that MailboxGUI reads PREMIUM when it loads, and the
        // plugin then stays disabled.
        Files.createDirectories(folder.resolve("plugins/MailboxGUI"));
        Files.writeString(folder.resolve("plugins/MailboxGUI/config.yml"), "edition: PREMIUM\n");
        try (StandInHarness harness = StandInHarness.start(folder)) {
            assertFalse(harness.plugin.isEnabled());
            assertTrue(harness.server.lines().contains("[SEVERE] [MailboxGUI-DiscBridge] MailboxGUI Premium is installed, "
                    + "but this is MailboxGUI-DiscBridge Free."));
            assertTrue(harness.server.lines().contains("[SEVERE] [MailboxGUI-DiscBridge] Required pairing: MailboxGUI Free "
                    + "+ DiscBridge Free, or MailboxGUI Premium + DiscBridge Premium."));
        }
    }
}
