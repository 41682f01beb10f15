package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandInServer;

/**
 * Starts part 002 in the in-process stand-in server, as a server owner would.
 */
final class StandInHarness implements AutoCloseable {

    final StandInServer server;
    final MailboxGUIDiscBridgePlugin plugin;

    private StandInHarness(StandInServer server, MailboxGUIDiscBridgePlugin plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    /** Starts with the bundled config, startup update checks off, so no check answers in the middle of a test. */
    static StandInHarness start(Path folder) throws Exception {
        Path config = folder.resolve("plugins/MailboxGUI-DiscBridge/config.yml");
        // The config is written only on the first start in a folder. A later start in the same
        // folder keeps the test's edits.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            try (InputStream bundled = StandInHarness.class.getResourceAsStream("/config.yml")) {
                // Files.copy fails if the target exists, which the check above rules out.
                Files.copy(bundled, config);
            }
            YamlConfiguration quiet = YamlConfiguration.loadConfiguration(config.toFile());
            quiet.set("updates.check-on-startup", false);
            quiet.save(config.toFile());
        }
        return startAsIs(folder);
    }

    /** Starts on the server folder as it is. */
    static StandInHarness startAsIs(Path folder) throws Exception {
        // bStats is switched off before the server starts, so tests send no metrics.
        Path bStats = folder.resolve("plugins/bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
        StandInServer server = StandInServer.start(folder.toFile());
        MailboxGUIDiscBridgePlugin plugin = (MailboxGUIDiscBridgePlugin) server.load(MailboxGUIDiscBridgePlugin.class);
        server.enable(plugin);
        return new StandInHarness(server, plugin);
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        // The line count is taken first, so only lines printed by these commands are returned.
        int from = server.lines().size();
        for (String line : lines) {
            server.command(line);
        }
        List<String> all = server.lines();
        return all.subList(from, all.size());
    }

    /** The player joins, links Discord, opts in with /mbdiscord enable, and leaves. */
    void optIn(String player, String discordId) {
        // The player leaves at the end and is offline when mail arrives. By default, online
        // players get no DMs.
        run("join " + player, "discord link " + player + " " + discordId, "as " + player + " mbdiscord enable", "quit " + player);
    }

    /** Sets a value in the plugin's config.yml and reloads the plugin, as an owner edits and reloads. */
    void config(String path, Object value) throws IOException {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        // Every change reloads the plugin, and the reload's output shows up among the server
        // lines.
        run("mbdiscord admin reload");
    }

    /** Waits until the line was printed. */
    void awaitLine(String line) throws InterruptedException {
        // The wait gives up after 5000 ms.
        assertTrue(server.await(() -> server.lines().contains(line), 5000), "never printed: " + line);
    }

    /**
     * This counts exact matches over every line printed since the start, so repeats add up.
     */
    long count(String line) {
        return server.lines().stream().filter(line::equals).count();
    }

    /** A file bundled in the plugin jar. */
    static YamlConfiguration bundled(String path) throws IOException {
        try (InputStream in = StandInHarness.class.getResourceAsStream("/" + path)) {
            // A UTF-8 reader keeps names such as Français and 简体中文 intact.
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** A chat message of a bundled language file as a player reads it. */
    static String chat(YamlConfiguration language, String key) {
        // {prefix} is replaced first, so colour codes inside the prefix are translated too.
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&',
                language.getString(key).replace("{prefix}", language.getString("prefix"))));
    }

    File dataFile(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    @Override
    public void close() {
        server.stop();
    }
}
