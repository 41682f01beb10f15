/*
 * Checks NETWORK_NODE mode by starting the harness with a MailboxGUI config that turns network
 * mode on or off for the test Redis port, and a DiscBridge config switched to NETWORK_NODE with
 * channel 999. When network mode is on, startNode waits until the node has subscribed, using a raw
 * Redis PUBSUB query. The tests then check that deliveries arrive through Redis, that a local
 * event alone sends nothing, and that the node refuses to run without MailboxGUI network mode.
 */
package com.telvetor.mguidiscbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * NETWORK_NODE mode against a real redis-server: the port of REDIS_PORT when CI started one, else one started here.
 */
class NetworkNodeTest {

    /**
     * Stays null when an external server from REDIS_PORT is used, so stopRedis leaves that server
     * running.
     */
    private static Process redis;
    private static int port;

    @TempDir
    Path folder;

    @BeforeAll
    static void startRedis() throws Exception {
        if (System.getenv("REDIS_PORT") != null) {
            port = Integer.parseInt(System.getenv("REDIS_PORT"));
            return;
        }
        // Port 0 picks a free port; the socket is closed so redis-server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Snapshots and append-only files are off so the server writes no data files, and its
        // output is discarded.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls for a connection every 50 ms for up to 5 seconds; if none succeeds it returns
        // anyway and the tests fail later.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stopRedis() {
        if (redis != null) {
            redis.destroy();
        }
    }

    private StandInHarness startNode(boolean mailboxGuiNetwork) throws Exception {
        Path mailboxGui = folder.resolve("plugins/MailboxGUI/config.yml");
        Files.createDirectories(mailboxGui.getParent());
        Files.writeString(mailboxGui, "network:\n  enabled: " + mailboxGuiNetwork + "\n  redis:\n    port: " + port + "\n");
        Path config = folder.resolve("plugins/MailboxGUI-DiscBridge/config.yml");
        Files.createDirectories(config.getParent());
        // The bundled config is edited by text replacement, so it relies on its exact "mode:
        // LOCAL" and empty channel-id lines.
        Files.writeString(config, new String(StandInHarness.class.getResourceAsStream("/config.yml").readAllBytes(),
                StandardCharsets.UTF_8).replace("mode: LOCAL", "mode: NETWORK_NODE").replace("channel-id: \"\"", "channel-id: \"999\""));
        StandInHarness harness = StandInHarness.startAsIs(folder);
        if (mailboxGuiNetwork) {
            // Only waited for when network mode is on, since otherwise the node refuses to start.
            assertTrue(harness.server.await(() -> subscribers() == 1, 5000), "the node subscribes");
        }
        return harness;
    }

    /**
     * Sends an inline PUBSUB NUMSUB command and reads the four reply lines: the array header, the
     * bulk length, the channel name and the count. For example, ":1" on the fourth line gives 1.
     * Any error gives -1.
     */
    private static long subscribers() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("PUBSUB NUMSUB mailboxgui:network\r\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (int line = 0; line < 4; line++) {
                String reply = in.readLine();
                if (line == 3) {
                    return Long.parseLong(reply.substring(1));
                }
            }
        } catch (Exception exception) {
            return -1;
        }
        return -1;
    }

    @Test
    void aDeliveryComesBackThroughRedisWhileALocalEventAloneDoesNot() throws Exception {
        try (StandInHarness harness = startNode(true)) {
            harness.optIn("Alice", "111");
            // A local event fired directly must not reach Discord, because the node acts only on
            // payloads from Redis.
            Bukkit.getPluginManager().callEvent(new MailboxMailDeliveredEvent("local-1", "mail-1", MailDeliveryOrigin.ADMIN,
                    MailDeliveryType.PACKAGE, StandInServer.offlineUuid("Alice"), "Alice", null, "Local", null, null, null, 0L, false));

            // This mail goes through the MailboxGUI network and comes back through Redis; the
            // price of 5 shows as 5.00.
            harness.run("mail Bob Alice COD_PACKAGE cod=5");

            harness.awaitLine("[Discord DM 111] Bob sent you a cash on delivery package. Price: 5.00");
            assertEquals(0, harness.server.lines().stream().filter(line -> line.contains("Local sent")).count());
        }
    }

    @Test
    void aMassDeliveryThroughRedisPostsTheChannelNotice() throws Exception {
        try (StandInHarness harness = startNode(true)) {
            harness.optIn("Alice", "111");
            harness.run("massmail Console LETTER Alice,Bob,Carol");

            harness.awaitLine("[Discord #999] Console sent mail to 3 player(s).");
            harness.server.tick(200);
            Thread.sleep(100);
            // The bundled config leaves mass DMs off, so only the channel notice is expected.
            assertEquals(0, harness.count("[Discord DM 111] Console sent you a letter."), "no DM with the mass DM option off");
        }
    }

    @Test
    void networkNodeWithoutMailboxGuiNetworkModeIsRefused() throws Exception {
        try (StandInHarness harness = startNode(false)) {
            assertFalse(harness.plugin.isEnabled());
            assertTrue(harness.server.lines().contains("[SEVERE] [MailboxGUI-DiscBridge] DiscBridge mode is NETWORK_NODE, "
                    + "but MailboxGUI network mode is not enabled on this backend."));
            assertTrue(harness.server.lines().contains("[SEVERE] [MailboxGUI-DiscBridge] Enable MailboxGUI network mode on "
                    + "this backend or change DiscBridge mode back to LOCAL."));
        }
    }
}
