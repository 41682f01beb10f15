/*
 * Checks /mbdiscord tab completion for a player and for the console at each argument position.
 * Players see their own subcommands and the console sees help, admin and update. Later positions
 * offer pages, on or off, languages, player names or confirm.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabCompletionTest {

    @TempDir
    Path folder;

    @Test
    void eachArgumentPositionCompletes() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Bob joins and leaves so that his name is known for ignore completion.
            harness.run("join Bob", "quit Bob", "join Alice");
            assertEquals(List.of("help", "status", "enable", "disable", "online", "language", "ignore", "unignore",
                    "ignorelist", "ignoreadmin", "unignoreadmin"), harness.server.tab("Alice", "mbdiscord "));
            assertEquals(List.of("help", "admin", "update"), harness.server.tab("console", "mbdiscord "));
            // The typed IG matches lower-case subcommands, so prefix matching ignores case.
            assertEquals(List.of("ignore", "ignorelist", "ignoreadmin"), harness.server.tab("Alice", "mbdiscord IG"));
            assertEquals(List.of("1", "2"), harness.server.tab("Alice", "mbdiscord help "));
            assertEquals(List.of("on", "off"), harness.server.tab("Alice", "mbdiscord online o"));
            // Languages complete by both their code and their display name.
            assertEquals(List.of("de", "Deutsch"), harness.server.tab("Alice", "mbdiscord language d"));
            assertEquals(List.of("Bob"), harness.server.tab("Alice", "mbdiscord ignore b"));
            assertEquals(List.of("confirm"), harness.server.tab("console", "mbdiscord update "));
            assertEquals(List.of("status", "mode", "reload", "updatecheck", "testdm", "testchannel"),
                    harness.server.tab("console", "mbdiscord admin "));
            assertEquals(List.of("Alice"), harness.server.tab("console", "mbdiscord admin testdm a"));
            // An argument past what status takes completes to nothing.
            assertEquals(List.of(), harness.server.tab("Alice", "mbdiscord status x "));
        }
    }
}
