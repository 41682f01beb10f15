/*
 * Covers the plugin's file upkeep on disk. On first start it must create config.yml,
 * data/players.yml and, for each of 16 language codes, a chat file and a Discord file. On reload
 * it must restore deleted keys, and it must upgrade version-4 files written into the folder before
 * start. Each file kind has its own version key (config-version, file-version or
 * messages-version), and all are expected at 5.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSyncTest {

    /**
     * Every code listed here must have a file under both language/ and disclanguage/.
     */
    private static final List<String> CODES = List.of("en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "ru", "sv", "uk",
            "zh_cn", "zh_hk", "zh_tw", "pt_br");

    @TempDir
    Path folder;

    private static YamlConfiguration load(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }

    private void write(String path, String yaml) throws Exception {
        // Paths are taken relative to the plugin's data folder inside the server folder.
        Path file = folder.resolve("plugins/MailboxGUI-DiscBridge/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    @Test
    void firstStartCreatesEveryFileAndStartsBStats() throws Exception {
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertEquals(5, load(harness.dataFile("config.yml")).getInt("config-version"));
            assertTrue(harness.dataFile("data/players.yml").isFile());
            for (String code : CODES) {
                assertEquals(5, load(harness.dataFile("language/messages_" + code + ".yml")).getInt("file-version"), code);
                assertEquals(5, load(harness.dataFile("disclanguage/messages_" + code + ".yml")).getInt("messages-version"), code);
            }
            // bStats writes its own config under plugins/bStats, and it must contain a serverUuid.
            assertTrue(load(folder.resolve("plugins/bStats/config.yml").toFile()).contains("serverUuid"));
        }
    }

    @Test
    void missingKeysComeBackOnReload() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Deletes one key from each of three files: the config, the English chat messages and
            // the English Discord templates. The reload must write each key back.
            for (String[] file : new String[][] {{"config.yml", "admin-mass-mail-channel.mention-everyone"},
                    {"language/messages_en.yml", "ignore.empty"}, {"disclanguage/messages_en.yml", "messages.dm-package"}}) {
                YamlConfiguration config = load(harness.dataFile(file[0]));
                config.set(file[1], null);
                config.save(harness.dataFile(file[0]));
            }

            harness.run("mba discord reload");

            assertTrue(load(harness.dataFile("config.yml")).contains("admin-mass-mail-channel.mention-everyone"));
            assertTrue(load(harness.dataFile("language/messages_en.yml")).contains("ignore.empty"));
            assertTrue(load(harness.dataFile("disclanguage/messages_en.yml")).contains("messages.dm-package"));
        }
    }

    @Test
    void olderFilesAreMergedWithBackupsLegacyKeysMigrateAndMessageTemplatesSplit() throws Exception {
        // A version-4 config with a custom server name, a channel ID under the older nested path,
        // a locale section and an unknown key.
        write("config.yml", """
                config-version: 4
                server-name: DemoRealm
                discord:
                  admin-mass-mail:
                    channel:
                      channel-id: "555"
                locale:
                  default-language: de
                obsolete: true
                """);
        write("language/messages_en.yml", "file-version: 4\ngeneral:\n  no-permission: \"&cNope.\"\n");
        write("disclanguage/messages_en.yml", "messages-version: 4\nmessages:\n  dm-package:\n    - \"Parcel from {sender}\"\n"
                + "    - \"Note:\"\n    - \"{message}\"\n");

        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            assertTrue(harness.plugin.isEnabled());
            YamlConfiguration config = load(harness.dataFile("config.yml"));
            assertEquals(5, config.getInt("config-version"));
            // The custom server name is not kept by the upgrade; the default is what the test
            // expects.
            assertEquals("Minecraft Server", config.getString("server-name"));
            // The channel ID moves from discord.admin-mass-mail.channel to
            // admin-mass-mail-channel, and the config manager reads the migrated value.
            assertEquals("555", config.getString("admin-mass-mail-channel.channel-id"));
            assertFalse(config.contains("locale"));
            assertFalse(config.contains("obsolete"));
            // Keys dropped by the sync survive in backups/config/config-before-sync.yml.
            assertTrue(load(harness.dataFile("backups/config/config-before-sync.yml")).contains("obsolete"));
            assertEquals("555", harness.plugin.getConfigManager().getAdminMassMailChannelId());

            YamlConfiguration language = load(harness.dataFile("language/messages_en.yml"));
            assertEquals(5, language.getInt("file-version"));
            // The user's own message text survives the merge, while missing keys such as
            // ignore.empty are added.
            assertEquals("&cNope.", language.getString("general.no-permission"));
            assertTrue(language.contains("ignore.empty"));

            YamlConfiguration templates = load(harness.dataFile("disclanguage/messages_en.yml"));
            assertEquals(5, templates.getInt("messages-version"));
            // The old dm-package template held the message lines. After the upgrade, dm-package
            // keeps only its first line, and dm-package-with-message gets all three.
            assertEquals(List.of("Parcel from {sender}"), templates.getStringList("messages.dm-package"));
            assertEquals(List.of("Parcel from {sender}", "Note:", "{message}"), templates.getStringList("messages.dm-package-with-message"));
        }
    }
}
