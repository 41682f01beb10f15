/*
 * Drives the player-side /mbdiscord subcommands through console lines in StandInHarness, with each
 * test starting the plugin on a fresh temporary folder. Each check does one of two things. It
 * reads the lines a command printed, which run returns in order, or it reloads data/players.yml to
 * see what the command stored under the player's UUID key. Where a reply comes later, as when
 * enabling before a Discord link exists, the test advances the server with tick and then searches
 * every line printed so far instead of what run returned.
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

class PlayerCommandsTest {

    /**
     * Player chat is captured as "[name] " followed by the message, and the bridge's replies carry
     * their own bracketed tag after that, so most expected player lines start with this string.
     */
    private static final String PREFIX = "[Alice] [MailboxGUI-DiscBridge] ";
    /**
     * Root of Alice's record in players.yml, keyed by the UUID that StandInServer.offlineUuid
     * gives for her name; for example, her enable flag sits at ALICE + ".notifications-enabled".
     */
    private static final String ALICE = "players." + StandInServer.offlineUuid("Alice");

    @TempDir
    Path folder;

    /**
     * Loads the file afresh on each call, so each assertion sees what is on disk at that moment
     * rather than an earlier snapshot.
     */
    private YamlConfiguration players(StandInHarness harness) {
        return YamlConfiguration.loadConfiguration(harness.dataFile("data/players.yml"));
    }

    @Test
    void helpPagesAreClampedAndShowTheFooter() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Alice");
            assertTrue(harness.run("as Alice mbdiscord").contains("[Alice] /mbdiscord status - Show your Discord notification settings."));
            // Page 9 is past the last of two pages and is clamped to page 2, whose footer reads
            // 2/2.
            List<String> page2 = harness.run("as Alice mbdiscord help 9");
            assertTrue(page2.contains("[Alice] /mbdiscord admin status - Show the bridge status."));
            assertTrue(page2.contains("[Alice] Page 2/2 - Use /mbdiscord help <page>."));
            // A page argument that is not a number falls back to page 1 instead of giving an
            // error.
            assertTrue(harness.run("as Alice mbdiscord help x").contains("[Alice] Page 1/2 - Use /mbdiscord help <page>."));
        }
    }

    @Test
    void enableWaitsForTheLinkAndStatusShowsTheChoices() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Enabling before any link: the refusal arrives after a delay, which is why the test
            // ticks 40 times and then looks through all printed lines.
            harness.run("join Alice", "as Alice mbdiscord enable");
            harness.server.tick(40);
            assertTrue(harness.server.lines().contains(PREFIX + "Your Minecraft account is not linked to Discord. Link it with DiscordSRV first."));

            harness.run("as Alice mbdiscord enable", "discord link Alice 111");
            harness.server.tick(40);
            assertTrue(harness.server.lines().contains(PREFIX + "Discord DMs for new mail are now enabled."));
            // The default false makes a missing key fail the check, so the flag must really be
            // stored as true.
            assertTrue(players(harness).getBoolean(ALICE + ".notifications-enabled", false));

            // Enabling again answers at once, inside run's lines, with the same message rather
            // than a separate already-enabled notice.
            assertTrue(harness.run("as Alice mbdiscord enable").contains(PREFIX + "Discord DMs for new mail are now enabled."));
            List<String> status = harness.run("as Alice mbdiscord status");
            assertEquals(List.of(PREFIX + "Your Discord mail notifications:", PREFIX + "Discord DMs: Enabled",
                    PREFIX + "DMs while online: Disabled", PREFIX + "Admin mail DMs: Allowed",
                    PREFIX + "Discord message language: English"), status);

            assertTrue(harness.run("as Alice mbdiscord disable").contains(PREFIX + "Discord DMs for new mail are now disabled."));
            // The default true makes this fail unless the key is stored as false, not merely
            // absent.
            assertFalse(players(harness).getBoolean(ALICE + ".notifications-enabled", true));
        }
    }

    @Test
    void onlineLanguageAndIgnoreChoicesAreSaved() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Bob joins and quits first so that he exists as an offline player who can be ignored,
            // while Alice stays online to send commands.
            harness.run("join Bob", "quit Bob", "join Alice");

            // The sequence is on, then toggle to off, then toggle back to on, so the stored
            // online-dms-enabled value ends as true.
            assertTrue(harness.run("as Alice mbdiscord online on").contains(PREFIX + "You will now also get Discord DMs while online."));
            assertTrue(harness.run("as Alice mbdiscord online toggle").contains(PREFIX + "You will no longer get Discord DMs while online."));
            harness.run("as Alice mbdiscord online toggle");
            assertTrue(players(harness).getBoolean(ALICE + ".online-dms-enabled", false));
            assertTrue(harness.run("as Alice mbdiscord online").contains(PREFIX + "Usage: /mbdiscord online <on|off|toggle>"));
            assertTrue(harness.run("as Alice mbdiscord online maybe").contains(PREFIX + "Usage: /mbdiscord online <on|off|toggle>"));

            assertTrue(harness.run("as Alice mbdiscord language").contains(PREFIX + "Current Discord message language: English"));
            // The argument matches a language's name as well as its code. For example, francais
            // selects Français and stores fr, and the two words simplified chinese select zh_cn.
            assertTrue(harness.run("as Alice mbdiscord language francais").contains(PREFIX + "Discord message language set to Français."));
            assertEquals("fr", players(harness).getString(ALICE + ".discord-message-language"));
            assertTrue(harness.run("as Alice mbdiscord language simplified chinese").contains(PREFIX + "Discord message language set to 简体中文."));
            // An unknown language is refused and leaves the earlier zh_cn choice stored.
            assertTrue(harness.run("as Alice mbdiscord language klingon").contains(PREFIX + "Unknown Discord message language: klingon"));
            assertEquals("zh_cn", players(harness).getString(ALICE + ".discord-message-language"));

            assertTrue(harness.run("as Alice mbdiscord ignore").contains(PREFIX + "Usage: /mbdiscord ignore <player>"));
            assertTrue(harness.run("as Alice mbdiscord ignore Nobody").contains(PREFIX + "Player Nobody was not found."));
            // Names match case-insensitively: alice resolves to Alice herself and is refused,
            // while bob finds Bob and stores his name under his UUID.
            assertTrue(harness.run("as Alice mbdiscord ignore alice").contains(PREFIX + "You cannot ignore yourself."));
            assertTrue(harness.run("as Alice mbdiscord ignore bob").contains(PREFIX + "You will no longer get Discord DMs for mail from Bob."));
            assertEquals("Bob", players(harness).getString(ALICE + ".ignored-players." + StandInServer.offlineUuid("Bob")));
            assertEquals(List.of(PREFIX + "Players you ignore:", "[Alice] - Bob", PREFIX + "Admin mail DMs: Allowed"),
                    harness.run("as Alice mbdiscord ignorelist"));
            assertTrue(harness.run("as Alice mbdiscord unignore Bob").contains(PREFIX + "You will get Discord DMs for mail from Bob again."));
            // Removing the last ignored player removes the whole ignored-players section rather
            // than leaving it empty.
            assertFalse(players(harness).contains(ALICE + ".ignored-players"));
            assertTrue(harness.run("as Alice mbdiscord unignore").contains(PREFIX + "Usage: /mbdiscord unignore <player>"));

            assertTrue(harness.run("as Alice mbdiscord ignoreadmin").contains(PREFIX + "You will no longer get Discord DMs for admin mail."));
            assertTrue(players(harness).getBoolean(ALICE + ".ignore-admin-mail", false));
            assertEquals(List.of(PREFIX + "Players you ignore:", PREFIX + "You do not ignore any players.",
                    PREFIX + "Admin mail DMs: Ignored"), harness.run("as Alice mbdiscord ignorelist"));
            assertTrue(harness.run("as Alice mbdiscord unignoreadmin").contains(PREFIX + "You will get Discord DMs for admin mail again."));
            assertFalse(players(harness).getBoolean(ALICE + ".ignore-admin-mail", true));
        }
    }

    @Test
    void chatMessagesFollowTheClientLocale() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Expected text comes from the French file bundled in the jar, rendered as the player
            // reads it, so the check follows that file instead of a fixed translation.
            YamlConfiguration french = StandInHarness.bundled("language/messages_fr.yml");
            // Alice joins with client locale fr_fr and is linked before enabling, so the single
            // reply is the French discord.enabled message.
            harness.run("join Alice fr_fr", "discord link Alice 111");
            assertEquals(List.of("[Alice] " + StandInHarness.chat(french, "discord.enabled")), harness.run("as Alice mbdiscord enable"));
        }
    }

    @Test
    void refusalsAndUnknownCommands() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("join Alice");
            // A console sender gets a refusal without the player-name tag.
            assertEquals(List.of("[MailboxGUI-DiscBridge] Only players can use this command."), harness.run("mbdiscord status"));
            assertEquals(List.of(PREFIX + "Unknown command. Use /mbdiscord help."), harness.run("as Alice mbdiscord dance"));
            // Alice was never made op here, so she lacks the permission that admin and update
            // need.
            assertEquals(List.of(PREFIX + "You do not have permission to do that."), harness.run("as Alice mbdiscord admin reload"));
            assertEquals(List.of(PREFIX + "You do not have permission to do that."), harness.run("as Alice mbdiscord update"));
        }
    }
}
