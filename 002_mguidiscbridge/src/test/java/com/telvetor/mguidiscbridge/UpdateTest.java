/*
 * Exercises the update check, download and staging against a ReleaseServer started once for the
 * class on a shared folder. publish writes a tiny plugin jar holding only plugin.yml, plus an
 * update.json manifest naming the latest version and the file URL. Each call overwrites the same
 * two files, so a test sees what it published last. A test starts the plugin, runs /mbdiscord
 * update and update confirm from the console, then looks for the jar in the server's update
 * folder.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.release.ReleaseServer;

/**
 * Update check, download and staging against the release server stand-in.
 */
class UpdateTest {

    private static final String PREFIX = "[MailboxGUI-DiscBridge] ";

    /**
     * Static, so the ReleaseServer started in startReleaseServer and every test share this release
     * folder.
     */
    @TempDir
    static Path releases;

    private static ReleaseServer releaseServer;

    @TempDir
    Path folder;

    @BeforeAll
    static void startReleaseServer() throws Exception {
        releaseServer = ReleaseServer.start(releases);
    }

    @AfterAll
    static void stopReleaseServer() {
        releaseServer.close();
    }

    private static void publish(String version, String pluginName) throws Exception {
        // Uses the default HTTPS file URL of the free release path.
        publish(version, pluginName, "https://updates.example/mailboxgui-discbridge/free/bridge.jar");
    }

    private static void publish(String version, String pluginName, String fileUrl) throws Exception {
        Path dir = Files.createDirectories(releases.resolve("mailboxgui-discbridge/free"));
        // A plugin.yml with only a name and a version is all this jar holds; the name is what
        // decides whether the download counts as this plugin.
        try (OutputStream out = Files.newOutputStream(dir.resolve("bridge.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: " + pluginName + "\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // latest is the value the plugin compares with its current 2.0.0.
        Files.writeString(dir.resolve("update.json"), "{\"api\": \"2\", \"edition\": \"free\", \"channel\": \"release\", \"latest\": \""
                + version + "\", \"summary\": \"Fixes\", \"fileUrl\": \"" + fileUrl + "\"}");
    }

    private static File staged(StandInHarness harness) {
        // The data folder is plugins/MailboxGUI-DiscBridge, so ../update resolves to
        // plugins/update.
        return harness.dataFile("../update/MailboxGUI-DiscBridge.jar");
    }

    @Test
    void aNewerReleaseIsReportedDownloadedAndStagedOnce() throws Exception {
        publish("2.1.0", "MailboxGUI-DiscBridge");
        // startAsIs keeps the startup update check on, and that check prints the awaited warning.
        try (StandInHarness harness = StandInHarness.startAsIs(folder)) {
            harness.awaitLine("[WARNING] [MailboxGUI-DiscBridge] Update available: 2.1.0 (current: 2.0.0).");
            // Alice, made op before joining, gets the update notice on join.
            harness.run("op Alice", "join Alice");
            assertTrue(harness.server.lines().contains("[Alice] [MailboxGUI-DiscBridge] Update available: 2.1.0"));

            harness.run("mbdiscord admin updatecheck");
            harness.awaitLine("Run /mbdiscord update to prepare this update.");
            harness.run("mbdiscord update");
            harness.awaitLine("Run /mbdiscord update confirm to download and stage the update for next restart.");
            harness.run("mbdiscord update confirm");
            harness.awaitLine(PREFIX + "Update staged successfully.");
            assertTrue(staged(harness).isFile());

            // A second confirm reports the already staged version instead of downloading again.
            assertTrue(harness.run("mbdiscord update confirm").contains(PREFIX + "MailboxGUI-DiscBridge 2.1.0 is already staged for the next restart."));
        }
    }

    @Test
    void theSameVersionIsUpToDateAndCannotBeConfirmed() throws Exception {
        // Publishing the running version makes the check report up to date and leaves nothing for
        // confirm to act on.
        publish("2.0.0", "MailboxGUI-DiscBridge");
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("mbdiscord update");
            harness.awaitLine("MailboxGUI-DiscBridge is already up to date.");
            assertEquals(PREFIX + "No pending update is ready to install.", harness.run("mbdiscord update confirm").get(0));
        }
    }

    @Test
    void aJarOfAnotherPluginIsRefusedAndNothingIsStaged() throws Exception {
        // The jar's plugin.yml names another plugin, so the download must be rejected.
        publish("2.1.0", "SomethingElse");
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("mbdiscord update");
            harness.awaitLine("Run /mbdiscord update confirm to download and stage the update for next restart.");
            harness.run("mbdiscord update confirm");
            harness.awaitLine(PREFIX + "Update download failed: Downloaded file was not a valid MailboxGUI-DiscBridge plugin jar. "
                    + "Check the website direct download URL.");
            assertFalse(staged(harness).exists());
            // The update folder must exist and be empty, so no partial or temporary file is left
            // behind; File.list returns null for a missing folder.
            assertEquals(0, staged(harness).getParentFile().list().length);
        }
    }

    @Test
    void aJarOfferedOverPlainHttpIsRefusedAndNothingIsStaged() throws Exception {
        // A loopback server on a free port serves the published jar over plain HTTP for any path.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] jar = Files.readAllBytes(releases.resolve("mailboxgui-discbridge/free/bridge.jar"));
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jar);
            }
        });
        http.start();
        String fileUrl = "http://localhost:" + http.getAddress().getPort() + "/bridge.jar";
        publish("2.1.0", "MailboxGUI-DiscBridge", fileUrl);
        try (StandInHarness harness = StandInHarness.start(folder)) {
            harness.run("mbdiscord update");
            harness.awaitLine("Run /mbdiscord update confirm to download and stage the update for next restart.");
            harness.run("mbdiscord update confirm");
            // The reported URL carries the source=plugin-update query that the plugin appends to
            // the file URL.
            harness.awaitLine(PREFIX + "Update download failed: Download URL is not HTTPS: " + fileUrl + "?source=plugin-update");
            assertFalse(staged(harness).exists());
        } finally {
            // In finally so that the HTTP server stops even when an assertion fails.
            http.stop(0);
        }
    }
}
