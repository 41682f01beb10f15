/*
 * Starts the bridge plugin with StandInHarness.startAsIs on a fresh server folder and checks three
 * start paths. These are a clean first start, a refusal when MailboxGUI's config names the premium
 * edition, and recovery after a start that failed partway through its file upgrade. The data and
 * tree helpers snapshot every regular file under the plugin's data folder as a map from relative
 * path to content, so a test can compare the folder before and after a start. The last test closes
 * the first harness, which stops the server, before it starts again on the same folder.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mguidiscbridge.command.LocalDiscordApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    /**
     * JUnit gives each test method a new directory, which serves as the server root, so the
     * plugins folder lives inside it.
     */
    @TempDir
    Path folder;

    private Path data() {
        return folder.resolve("plugins/MailboxGUI-DiscBridge");
    }

    /**
     * Returns an empty map when the data folder does not exist yet, so a start that creates
     * nothing compares equal to an empty snapshot. TreeMap sorts the keys, so a failing
     * assertEquals prints both snapshots in the same order.
     */
    private Map<String, String> tree() throws Exception {
        Map<String, String> files = new TreeMap<>();
        if (Files.exists(data())) {
            // Files.walk holds directory handles open until closed, hence the try-with-resources;
            // toList collects the paths before any file is read.
            try (Stream<Path> paths = Files.walk(data())) {
                for (Path path : paths.filter(Files::isRegularFile).toList()) {
                    // Keys are paths relative to the data folder, such as config.yml or
                    // language/messages_en.yml.
                    files.put(data().relativize(path).toString(), Files.readString(path));
                }
            }
        }
        return files;
    }

    @Test
    void startsAsTheFreeEditionAndRegistersItsDiscordService() throws Exception {
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertTrue(harness.plugin.isEnabled());
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] Edition: Free"));
            assertTrue(harness.server.lines().contains("[INFO] [MailboxGUI-DiscBridge] MailboxGUI-DiscBridge v2.1.0 enabled."));
            // The bridge publishes its Discord API through the Bukkit services manager, and on the
            // free edition the registered provider is LocalDiscordApi.
            assertInstanceOf(LocalDiscordApi.class, Bukkit.getServicesManager().load(MailboxDiscordApi.class));
        }
    }

    @Test
    void mailboxGuiPremiumIsRefusedBeforeAnyFileChanges() throws Exception {
        // Seeds version 4 files and a MailboxGUI config set to PREMIUM, then takes a snapshot, so
        // the refusal must come before the bridge migrates, backs up or creates anything.
        Files.createDirectories(data().resolve("language"));
        Files.writeString(data().resolve("config.yml"), "config-version: 4\nserver-name: Old\n");
        Files.writeString(data().resolve("language/messages_en.yml"), "file-version: 4\nprefix: \"[Old] \"\n");
        Files.createDirectories(folder.resolve("plugins/MailboxGUI"));
        Files.writeString(folder.resolve("plugins/MailboxGUI/config.yml"), "edition: PREMIUM\n");
        Map<String, String> before = tree();

        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertFalse(harness.plugin.isEnabled());
            assertTrue(harness.server.lines().stream().anyMatch(line -> line.startsWith("[SEVERE] [MailboxGUI-DiscBridge] "
                    + "DiscBridge Free cannot run with MailboxGUI Premium. Upgrade to DiscBridge Premium")));
            // Equal snapshots mean no file under the data folder was created, removed or
            // rewritten.
            assertEquals(before, tree());
        }
    }

    @Test
    void aStartInterruptedDuringTheUpgradeIsRestoredAndRetried() throws Exception {
        // Sets up an installation at 2.0.0 with version 4 files. A regular file sits at
        // backups/disclanguage where the template backup folder must go, so the backup step fails
        // after config.yml was already rewritten.
        Files.createDirectories(data().resolve("disclanguage"));
        Files.writeString(data().resolve(".installation.yml"), "edition: Free\nversion: 2.0.0\n");
        Files.writeString(data().resolve("config.yml"), "config-version: 4\nserver-name: Old Realm\n");
        Files.writeString(data().resolve("disclanguage/messages_en.yml"),
                "messages-version: 4\nmessages:\n  dm-letter:\n    - \"Letter from {sender}\"\n");
        Files.createDirectories(data().resolve("backups"));
        Files.writeString(data().resolve("backups/disclanguage"), "a file where the backup folder belongs");

        try (StandInHarness first = StandInHarness.startAsIs(folder)) {
            assertFalse(first.plugin.isEnabled(), "the Discord template backup cannot be written");
            // Version 5 in config.yml shows the upgrade had changed files before it failed.
            assertEquals("5", YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile()).getString("config-version"));
        }
        // Clears the obstacle and edits config.yml between the runs. The second start restores the
        // file from before the upgrade instead of keeping this edit, which is why the server name
        // reads Old Realm.
        Files.delete(data().resolve("backups/disclanguage"));
        Files.writeString(data().resolve("config.yml"), "config-version: 5\nserver-name: Changed meanwhile\n");

        try (StandInHarness second = StandInHarness.startAsIs(folder)) {
            assertTrue(second.plugin.isEnabled());
            assertTrue(second.server.lines().stream().anyMatch(line -> line.contains("A previous start stopped during the upgrade")));
            assertEquals("Old Realm", second.plugin.getConfigManager().getServerName());
            // The installation marker moves to the running version once the retried upgrade
            // completes.
            assertEquals("2.1.0", YamlConfiguration.loadConfiguration(data().resolve(".installation.yml").toFile()).getString("version"));
            // The template backup is now a folder, and its listed entry is the before-sync copy of
            // messages_en.
            assertTrue(data().resolve("backups/disclanguage").toFile().list()[0].startsWith("messages_en-before-sync"));
        }
    }
}
