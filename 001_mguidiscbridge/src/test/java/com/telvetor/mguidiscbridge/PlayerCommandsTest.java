/*
 * Exercises the player commands through MailboxGUI's /mb settings discord. It checks the chat
 * replies and what data/players.yml stores in Alice's section. Player output prints as "[Alice] "
 * followed by the line; most replies also carry the plugin prefix, but help, guide and list
 * entries do not. Each check reads the file again right after the command, so settings must
 * already be on disk by then.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * The player commands, typed as MailboxGUI's `/mb settings discord <args>`.
 */
class PlayerCommandsTest {

    private static final String PREFIX = "[Alice] [MailboxGUI-DiscBridge] ";
    /**
     * Alice's section key, built from the server's offline uuid for her name.
     */
    private static final String ALICE = "players." + StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    /**
     * Reads the file fresh on each call, so assertions see what is on disk now.
     */
    private YamlConfiguration players(StandInHarness harness) {
        return YamlConfiguration.loadConfiguration(harness.dataFile("data/players.yml"));
    }

    @Test
    void helpAndGuideArePaged() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Alice");
            // With no arguments the command shows help page 1 of 2.
            List<String> first = harness.run("as Alice mb settings discord");
            assertTrue(first.contains("[Alice]   /mb settings discord guide [page] - Learn how Discord mail notifications work."));
            assertTrue(first.contains("[Alice] Page 1/2 - Use /mb settings discord help <page>."));
            List<String> second = harness.run("as Alice mb settings discord help 2");
            assertTrue(second.contains("[Alice]   /mb settings discord unignoreadmin - Get DMs for admin mail again."));
            assertTrue(second.contains("[Alice] Page 2/2 - Use /mb settings discord help <page>."));
            List<String> guide = harness.run("as Alice mb settings discord guide");
            assertTrue(guide.contains("[Alice] 2. Turn on Discord DMs for new mail with /mb settings discord enable."));
            assertTrue(guide.contains("[Alice] Page 1/1 - Use /mb settings discord guide <page>."));
        }
    }

    @Test
    void enableNeedsALinkAndStatusShowsTheChoices() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Enabling is refused until DiscordSRV links Alice to a Discord account.
            harness.run("join Alice", "as Alice mb settings discord enable");
            harness.awaitLine(PREFIX + "Your Minecraft account is not linked to Discord. Link it with DiscordSRV first.");

            harness.run("discord link Alice 111", "as Alice mb settings discord enable");
            harness.awaitLine(PREFIX + "Discord DMs for new mail are now enabled.");
            assertTrue(players(harness).getBoolean(ALICE + ".notifications-enabled", false));
            // Status lists her choices in this order, and the language line has no plugin prefix.
            assertEquals(List.of(PREFIX + "Your Discord mail notifications:", PREFIX + "Discord DMs: Enabled",
                    PREFIX + "DMs while online: Disabled", PREFIX + "Admin mail DMs: Allowed",
                    "[Alice] Discord message language: English"), harness.run("as Alice mb settings discord status"));

            assertTrue(harness.run("as Alice mb settings discord disable").contains(PREFIX + "Discord DMs for new mail are now disabled."));
            assertFalse(players(harness).getBoolean(ALICE + ".notifications-enabled", true));
        }
    }

    @Test
    void onlineLanguageAndIgnoreChoicesAreSaved() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Bob", "quit Bob", "join Alice");
            String command = "as Alice mb settings discord ";

            assertTrue(harness.run(command + "online on").contains(PREFIX + "You will now also get Discord DMs while online."));
            // toggle flips the stored true back to false, which the read with a default of true
            // confirms.
            assertTrue(harness.run(command + "online toggle").contains(PREFIX + "You will no longer get Discord DMs while online."));
            assertFalse(players(harness).getBoolean(ALICE + ".online-dms-enabled", true));
            assertTrue(harness.run(command + "online maybe").contains(PREFIX + "Usage: /mb settings discord online <on|off|toggle>"));

            // "portugues" matches Português (Brasil), which is stored by its code pt_br.
            assertTrue(harness.run(command + "language portugues").contains(PREFIX + "Your Discord message language is now Português (Brasil)."));
            assertEquals("pt_br", players(harness).getString(ALICE + ".discord-message-language"));
            assertTrue(harness.run(command + "language klingon").contains(PREFIX + "Unknown language: klingon."));

            // Nobody never joined, so the lookup fails. Next, "alice" still matches Alice herself
            // despite the case.
            assertTrue(harness.run(command + "ignore Nobody").contains(PREFIX + "Player Nobody was not found."));
            assertTrue(harness.run(command + "ignore alice").contains(PREFIX + "You cannot ignore yourself."));
            assertTrue(harness.run(command + "ignore bob").contains(PREFIX + "You will no longer get Discord DMs for mail from Bob."));
            // Ignored players are stored as uuid keys whose value is the player's name.
            assertEquals("Bob", players(harness).getString(ALICE + ".ignored-players." + StandInServer.offlineUuid("Bob")));
            assertEquals(List.of(PREFIX + "Players you ignore:", "[Alice] - Bob", PREFIX + "Admin mail DMs: Allowed"),
                    harness.run(command + "ignorelist"));
            assertTrue(harness.run(command + "unignore Bob").contains(PREFIX + "You will get Discord DMs for mail from Bob again."));
            // Unignoring removes the key rather than leaving an empty entry.
            assertFalse(players(harness).contains(ALICE + ".ignored-players." + StandInServer.offlineUuid("Bob")));

            assertTrue(harness.run(command + "ignoreadmin").contains(PREFIX + "You will no longer get Discord DMs for admin mail."));
            assertTrue(players(harness).getBoolean(ALICE + ".ignore-admin-mail", false));
            assertTrue(harness.run(command + "unignoreadmin").contains(PREFIX + "You will get Discord DMs for admin mail again."));
            assertFalse(players(harness).getBoolean(ALICE + ".ignore-admin-mail", true));
        }
    }

    @Test
    void chatFollowsTheClientLocaleAndCommandWordsTheirLanguage() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Alice's client locale fr_fr selects the French chat file, so the reply is the French
            // discord.enabled line as chat(...) renders it.
            harness.run("join Alice fr_fr", "discord link Alice 111", "join Bob de_de", "discord link Bob 222");
            assertEquals(List.of("[Alice] " + StandInHarness.chat(StandInHarness.bundled("language/messages_fr.yml"), "discord.enabled")),
                    harness.run("as Alice mb settings discord enable"));

            String enable = StandInHarness.bundled("command-aliases.yml").getString("languages.de.enable");
            // The German alias must differ from "enable", or the command below would not prove
            // that translated command words are accepted.
            assertFalse(enable.equals("enable"));
            assertEquals(List.of("[Bob] " + StandInHarness.chat(StandInHarness.bundled("language/messages_de.yml"), "discord.enabled")),
                    harness.run("as Bob mb settings discord " + enable));
        }
    }

    @Test
    void refusals() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Alice");
            assertEquals(List.of(PREFIX + "You do not have permission to do that."), harness.run("as Alice mb settings discord admin status"));
            // Player-only commands refuse the console, and that reply has no player tag.
            assertEquals(List.of("[MailboxGUI-DiscBridge] Only players can use this command."), harness.run("mbdiscord status"));
            assertEquals(List.of(PREFIX + "Unknown command. Use help to list the commands."), harness.run("as Alice mb settings discord dance"));

            // A disconnect blocks every player command with one line. After reconnecting, the
            // admin switch playercommands off gives a different refusal.
            harness.run("discord disconnect");
            assertEquals(List.of(PREFIX + "Discord commands are unavailable: DiscordSRV is not connected or account linking is off."),
                    harness.run("as Alice mb settings discord status"));
            harness.run("discord connect", "mba discord playercommands off");
            assertEquals(List.of(PREFIX + "Discord commands for players are turned off on this server."),
                    harness.run("as Alice mb settings discord status"));
        }
    }
}
