/*
 * Confirms that the standalone /mbdiscord command and its aliases mailboxdiscord and maildiscord
 * reach the same player and admin handlers as MailboxGUI's subcommands. It also checks the words
 * tab completion offers at each argument position, through /mb, /mba and /mbdiscord.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /mbdiscord and its aliases typed directly, and tab completion through MailboxGUI and directly.
 */
class DirectCommandsTest {

    /**
     * Replies to a player are tagged with the player's name in brackets before the plugin prefix.
     */
    private static final String PREFIX = "[Alice] [MailboxGUI-DiscBridge] ";

    @TempDir
    Path folder;

    @Test
    void mbdiscordAndItsAliasesRunTheCommands() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Alice", "discord link Alice 111");
            assertTrue(harness.run("as Alice mbdiscord enable").contains(PREFIX + "Discord DMs for new mail are now enabled."));
            assertTrue(harness.run("as Alice mailboxdiscord status").contains(PREFIX + "Discord DMs: Enabled"));
            assertTrue(harness.run("as Alice maildiscord online on").contains(PREFIX + "You will now also get Discord DMs while online."));
            // The console may run the admin branch through "mbdiscord admin", while Alice gets a
            // permission refusal for it.
            assertTrue(harness.run("mbdiscord admin mode").contains("Mode: LOCAL"));
            assertEquals(List.of(PREFIX + "You do not have permission to do that."), harness.run("as Alice mbdiscord admin status"));
        }
    }

    @Test
    void eachArgumentPositionCompletes() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Bob", "quit Bob", "join Alice");
            // Completion lists are compared in order, so reordering the subcommands breaks these
            // assertions.
            assertEquals(List.of("help", "guide", "status", "enable", "disable", "online", "language", "ignore", "unignore",
                    "ignorelist", "ignoreadmin", "unignoreadmin"), harness.server.tab("Alice", "mb settings discord "));
            assertEquals(List.of("on", "off", "toggle"), harness.server.tab("Alice", "mb settings discord online "));
            // The lowercase "b" still completes to Bob, who is known only because he joined and
            // quit earlier.
            assertEquals(List.of("Bob"), harness.server.tab("Alice", "mb settings discord ignore b"));
            assertEquals(List.of("help", "playercommands", "status", "mode", "reload", "update", "updatecheck", "testdm", "testchannel"),
                    harness.server.tab("console", "mba discord "));
            assertEquals(List.of("on", "off"), harness.server.tab("console", "mba discord playercommands "));
            assertEquals(List.of("confirm"), harness.server.tab("console", "mba discord update "));
            assertEquals(List.of("Alice"), harness.server.tab("console", "mba discord testdm a"));
            // Direct /mbdiscord completion filters by prefix, so "ig" keeps the three ignore words
            // and drops the unignore ones.
            assertEquals(List.of("ignore", "ignorelist", "ignoreadmin"), harness.server.tab("Alice", "mbdiscord ig"));
        }
    }
}
