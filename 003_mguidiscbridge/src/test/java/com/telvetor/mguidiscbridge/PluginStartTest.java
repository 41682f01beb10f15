/*
 * Starts the plugin on the folder as it is, without the harness's config edit. It then checks that
 * the bridge and both plugins it sits beside are enabled, that the enable log line names version
 * 1.1.1, and that console help prints the player status entry.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path folder;

    @Test
    void startsBesideMailboxGuiAndDiscordSrv() throws Exception {
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertTrue(harness.plugin.isEnabled());
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("MailboxGUI"));
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("DiscordSRV"));
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] MailboxGUI-DiscBridge v1.1.1 enabled."));
            assertTrue(harness.run("mbdiscord help").stream().anyMatch(line -> line.startsWith("/mbdiscord status")));
        }
    }
}
