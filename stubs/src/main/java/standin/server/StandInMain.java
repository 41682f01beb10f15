// Stand-in server entry point: java -jar stubs.jar [--release <release-folder>] <server-folder> <plugin-jar>...
// Starts MailboxGUI and DiscordSRV stand-ins, then each plugin jar, and reads console lines from standard input.
// With --release, the release server stand-in serves the folder first, and this JVM reaches and trusts it.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

import standin.release.ReleaseServer;

public final class StandInMain {
    private StandInMain() {}

    public static void main(String[] args) throws Exception {
        if (args.length > 1 && args[0].equals("--release")) {
            Path hosts = Files.createTempFile("release-hosts", ".txt");
            Files.delete(hosts);
            hosts.toFile().deleteOnExit();
            System.setProperty("jdk.net.hosts.file", hosts.toString());
            ReleaseServer.start(Path.of(args[1]));
            System.out.println("Release server stand-in serves " + args[1] + " for " + String.join(", ", ReleaseServer.HOSTS));
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        if (args.length < 1) {
            System.err.println("Usage: java -jar stubs.jar [--release <release-folder>] <server-folder> <plugin-jar>...");
            System.exit(2);
        }
        String[] serverArgs = args;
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
        Thread main = new Thread(() -> run(serverArgs, input), "Server thread");
        main.start();
        main.join();
        System.exit(0);
    }

    private static void run(String[] args, BlockingQueue<String> input) {
        try {
            StandInServer server = StandInServer.start(new File(args[0]));
            List<Plugin> loaded = new ArrayList<>();
            for (int i = 1; i < args.length; i++) loaded.add(server.load(new File(args[i])));
            while (!loaded.isEmpty()) {
                // A plugin is enabled after the loaded plugins it names in depend or softdepend.
                Plugin next = loaded.stream().filter(plugin -> loaded.stream().noneMatch(other -> other != plugin
                        && (plugin.getDescription().getDepend().contains(other.getName())
                        || plugin.getDescription().getSoftDepend().contains(other.getName())))).findFirst().orElse(loaded.get(0));
                loaded.remove(next);
                server.enable(next);
            }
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
