// Stand-in server entry point: java -jar stubs.jar <server-folder> <plugin-jar>...
// Starts MailboxGUI and DiscordSRV stand-ins, then each plugin jar, and reads console lines from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public final class StandInMain {
    private StandInMain() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar stubs.jar <server-folder> <plugin-jar>...");
            System.exit(2);
        }
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (Exception ignored) {
                // End of input.
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Thread main = new Thread(() -> run(args, input), "Server thread");
        main.start();
        main.join();
        System.exit(0);
    }

    private static void run(String[] args, BlockingQueue<String> input) {
        try {
            StandInServer server = StandInServer.start(new File(args[0]));
            for (int i = 1; i < args.length; i++) server.enable(server.load(new File(args[i])));
            for (Plugin plugin : server.getPluginManager().getPlugins()) {
                if (plugin.isEnabled()) server.print("Enabled: " + plugin.getDescription().getFullName());
            }
            server.print("Stand-in server ready; type a console line (see README).");
            long next = System.nanoTime();
            while (true) {
                for (String line = input.poll(); line != null; line = input.poll()) {
                    if (line.trim().equalsIgnoreCase("stop")) {
                        server.stop();
                        return;
                    }
                    server.command(line);
                }
                server.tick(1);
                next += TimeUnit.MILLISECONDS.toNanos(50);
                long wait = next - System.nanoTime();
                if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
