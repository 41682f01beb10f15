/*
 * Exercises the bridge's update check, download and staging against a ReleaseServer started once
 * for the whole class on a shared static temp folder. An update.json and a small jar for the free
 * edition are written there before any test runs. Tests type admin commands through the harness,
 * then check the printed lines and whether the jar landed in the server's update folder. The
 * metadata file is shared state: the plain-HTTP test rewrites it and restores it in finally, so
 * the other tests see the default download location. One test disables the plugin first and shows
 * that update commands still answer while other subcommands do not.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.release.ReleaseServer;

/**
 * Update check, download and staging against the release server stand-in, directly and through the recovery API.
 */
class UpdateTest {

    /**
     * The plugin puts this prefix before its own chat and console lines.
     */
    private static final String PREFIX = "[MailboxGUI-DiscBridge] ";

    @TempDir
    static Path releases;

    private static ReleaseServer releaseServer;

    @TempDir
    Path folder;

    @BeforeAll
    static void startReleaseServer() throws Exception {
        releaseServer = ReleaseServer.start(releases);
        // Holds the jar and the update.json that describes it.
        Path dir = Files.createDirectories(releases.resolve("mailboxgui-discbridge/free"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("bridge.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            // A minimal plugin.yml that names version 2.2.0 and the bridge's main class; the class
            // entry holds just two bytes of content.
            jar.write(("name: MailboxGUI-DiscBridge\nversion: 2.2.0\nmain: com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin\n")
                    .getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("com/telvetor/mguidiscbridge/MailboxGUIDiscBridgePlugin.class"));
            jar.write(new byte[] {(byte) 0xCA, (byte) 0xFE});
        }
        writeMetadata("https://updates.example/mailboxgui-discbridge/free/bridge.jar");
    }

    /**
     * Writes update.json with latest 2.2.0, the free edition, the release channel and the given
     * download location. Tests call it again to point the download elsewhere.
     */
    private static void writeMetadata(String fileUrl) throws Exception {
        Files.writeString(releases.resolve("mailboxgui-discbridge/free/update.json"), "{\"api\": \"2\", \"edition\": \"free\", "
                + "\"channel\": \"release\", \"latest\": \"2.2.0\", \"summary\": \"Fixes\", \"fileUrl\": \"" + fileUrl + "\"}");
    }

    @AfterAll
    static void stopReleaseServer() {
        releaseServer.close();
    }

    /**
     * The staged jar is expected in the update folder beside the data folder, reached through ..
     * from the data folder.
     */
    private static File staged(StandInHarness harness) {
        return harness.dataFile("../update/MailboxGUI-DiscBridge.jar");
    }

    @Test
    void anUpdateIsCheckedStagedAndAnnouncedToAdminsWhoJoin() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // The check's answer can print later than the command, so awaitLine polls for up to
            // five seconds. An op who joins afterwards gets the update notice from the join
            // listener.
            harness.run("mba discord updatecheck");
            harness.awaitLine("Latest: 2.2.0");
            harness.run("op Alice", "join Alice");
            harness.awaitLine("[Alice] " + PREFIX + "Update available: 2.2.0");

            // update on its own only asks for confirmation; confirm is what downloads the jar.
            harness.run("mba discord update");
            harness.awaitLine("Run /mba discord update confirm to download the update for the next restart.");
            harness.run("mba discord update confirm");
            harness.awaitLine(PREFIX + "Update staged.");
            assertTrue(staged(harness).isFile());
            // A second confirm for the same version reports that it is already staged and
            // downloads nothing again.
            harness.run("mba discord update confirm");
            harness.awaitLine(PREFIX + "MailboxGUI-DiscBridge 2.2.0 is already staged for the next restart.");
        }
    }

    @Test
    void aJarOfferedOverPlainHttpIsNotStaged() throws Exception {
        // Port 0 lets the OS pick a free loopback port. The handler serves the real jar bytes, so
        // the only difference from the passing test is the http scheme.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] jar = Files.readAllBytes(releases.resolve("mailboxgui-discbridge/free/bridge.jar"));
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jar);
            }
        });
        http.start();
        // With the metadata pointing at this plain HTTP address, the download fails and nothing
        // may be staged.
        writeMetadata("http://localhost:" + http.getAddress().getPort() + "/bridge.jar");
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("mba discord update");
            harness.awaitLine("Run /mba discord update confirm to download the update for the next restart.");
            harness.run("mba discord update confirm");
            harness.awaitLine("The download could not be completed.");
            assertFalse(staged(harness).exists());
        } finally {
            // Stops the server and restores the metadata even when an assertion failed, because
            // the other tests share the metadata.
            http.stop(0);
            writeMetadata("https://updates.example/mailboxgui-discbridge/free/bridge.jar");
        }
    }

    @Test
    void aDisabledBridgeIsUpdatedThroughTheRecoveryApi() throws Exception {
        try (StandInHarness harness = StandInHarness.start(folder)) {
            // Disables the bridge directly; update and confirm must still work while status is
            // treated as unknown.
            Bukkit.getPluginManager().disablePlugin(harness.plugin);
            assertFalse(harness.plugin.isEnabled());

            harness.run("mba discord update");
            harness.awaitLine("Run /mba discord update confirm to download the update for the next restart.");
            harness.run("mba discord update confirm");
            harness.awaitLine(PREFIX + "Update staged.");
            assertTrue(staged(harness).isFile());
            assertTrue(harness.run("mba discord status").contains(PREFIX + "Unknown command. Use help to list the commands."));
        }
    }
}
