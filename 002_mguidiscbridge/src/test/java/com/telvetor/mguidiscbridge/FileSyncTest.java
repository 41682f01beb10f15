/*
 * Checks how the bridge creates and upgrades its files on start and on reload: config.yml, the
 * player data file, the chat language file and the Discord template file under disclanguage. A
 * first start copies the files from the jar. A reload puts back keys removed by hand, after saving
 * a before-sync backup. A start over version 3 and version 1 files merges them with the bundled
 * ones, moves legacy keys to new paths, drops unknown keys and folds an old messages.yml into the
 * templates. The helpers read files as Bukkit YAML and write raw text under the plugin's data
 * folder.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSyncTest {

    @TempDir
    Path folder;

    private static YamlConfiguration load(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Creates the parent folders first, so tests can seed nested files such as
     * language/messages_en.yml before any start.
     */
    private void write(String path, String yaml) throws Exception {
        Path file = folder.resolve("plugins/MailboxGUI-DiscBridge/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    @Test
    void firstStartCreatesTheFilesFromTheJarAndStartsBStats() throws Exception {
        // startAsIs, so every file comes straight from the jar with no edits by the harness.
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertEquals("4", load(harness.dataFile("config.yml")).getString("config-version"));
            assertNotNull(load(harness.dataFile("data/players.yml")).getConfigurationSection("players"));
            assertEquals("4", load(harness.dataFile("language/messages_en.yml")).getString("file-version"));
            assertEquals("4", load(harness.dataFile("disclanguage/messages_en.yml")).getString("messages-version"));
            // The harness writes the bStats config with only enabled: false, so a serverUuid
            // appearing in it shows that bStats ran and filled in its own keys.
            assertNotNull(load(folder.resolve("plugins/bStats/config.yml").toFile()).getString("serverUuid"));
        }
    }

    @Test
    void missingKeysComeBackOnReloadWithABackup() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Removes one key from each synced file: a config option, a chat message and a Discord
            // template.
            for (String[] file : new String[][] {{"config.yml", "admin-mass-mail-channel.mention-everyone"},
                    {"language/messages_en.yml", "ignore.empty"}, {"disclanguage/messages_en.yml", "messages.dm-package"}}) {
                YamlConfiguration config = load(harness.dataFile(file[0]));
                config.set(file[1], null);
                config.save(harness.dataFile(file[0]));
            }

            // Reload runs the same sync that a start does.
            harness.run("mbdiscord admin reload");

            assertTrue(load(harness.dataFile("config.yml")).contains("admin-mass-mail-channel.mention-everyone"));
            assertTrue(load(harness.dataFile("language/messages_en.yml")).contains("ignore.empty"));
            assertTrue(load(harness.dataFile("disclanguage/messages_en.yml")).contains("messages.dm-package"));
            // Each backup holds its file as it was before the sync, under
            // backups/<folder>/<name>-before-sync.yml, so the removed key is still missing there.
            assertFalse(load(harness.dataFile("backups/config/config-before-sync.yml")).contains("admin-mass-mail-channel.mention-everyone"));
            assertFalse(load(harness.dataFile("backups/language/messages_en-before-sync.yml")).contains("ignore.empty"));
            assertFalse(load(harness.dataFile("backups/disclanguage/messages_en-before-sync.yml")).contains("messages.dm-package"));
        }
    }

    @Test
    void anOlderVersionIsMergedWithABackupAndLegacyKeysMigrate() throws Exception {
        // A version 3 config with keys in their old places: the channel ID under
        // discord.admin-mass-mail.channel, language and locale-detection at the top level, and a
        // DM template inside config.yml itself.
        write("config.yml", """
                config-version: 3
                server-name: DemoRealm
                discord:
                  admin-mass-mail:
                    channel:
                      channel-id: "555"
                mode: LOCAL
                language: de
                locale-detection:
                  use-client-locale: false
                obsolete: true
                messages:
                  dm-letter:
                    - "Old letter from {sender}"
                """);
        write("language/messages_en.yml", "file-version: 1\ngeneral:\n  no-permission: \"&cNope.\"\n");
        write("disclanguage/messages_en.yml", "messages-version: 1\nmessages:\n  dm-package:\n    - \"Parcel from {sender}\"\n");
        // A top-level messages.yml holds legacy templates. Its entries move into disclanguage, and
        // the file itself is removed after a backup.
        write("messages.yml", "messages:\n  dm-money-mail:\n    - \"Coins from {sender}\"\n");

        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            YamlConfiguration config = load(harness.dataFile("config.yml"));
            assertEquals("4", config.getString("config-version"));
            // server-name comes out as the bundled value, not the version 3 value.
            assertEquals("Minecraft Server", config.getString("server-name"));
            assertEquals("555", config.getString("admin-mass-mail-channel.channel-id"));
            // The legacy language and locale-detection.use-client-locale values now live under
            // locale.
            assertEquals("de", config.getString("locale.default-language"));
            assertFalse(config.getBoolean("locale.use-client-locale", true));
            // The old keys are gone from the live config, while the backup still holds them.
            for (String hidden : List.of("mode", "language", "locale-detection", "obsolete")) {
                assertFalse(config.contains(hidden), hidden);
            }
            assertTrue(load(harness.dataFile("backups/config/config-before-sync.yml")).contains("obsolete"));

            YamlConfiguration language = load(harness.dataFile("language/messages_en.yml"));
            assertEquals("4", language.getString("file-version"));
            // A value the owner set is kept, and missing keys are filled from the bundled file.
            assertEquals("&cNope.", language.getString("general.no-permission"));
            assertTrue(language.contains("ignore.empty"));
            assertEquals("1", load(harness.dataFile("backups/language/messages_en-before-sync.yml")).getString("file-version"));

            YamlConfiguration templates = load(harness.dataFile("disclanguage/messages_en.yml"));
            assertEquals("4", templates.getString("messages-version"));
            // Templates from the old disclanguage file, from the old config and from messages.yml
            // all end up in the new template file.
            assertEquals(List.of("Parcel from {sender}"), templates.getStringList("messages.dm-package"));
            assertEquals(List.of("Old letter from {sender}"), templates.getStringList("messages.dm-letter"));
            assertEquals(List.of("Coins from {sender}"), templates.getStringList("messages.dm-money-mail"));
            assertFalse(harness.dataFile("messages.yml").exists());
            assertTrue(harness.dataFile("backups/disclanguage/messages-before-disclanguage.yml").exists());

            // The config manager reads the synced file on the first start, not the version 3 one.
            assertEquals("de", harness.plugin.getConfigManager().getLanguageCode(), "the first start runs on the synced config");
            assertEquals("555", harness.plugin.getConfigManager().getAdminMassMailChannelId());
        }
    }
}
