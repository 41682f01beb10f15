// Stand-in for a Bukkit server (not a Minecraft server): loads plugins, runs the main thread's scheduler,
// events, commands, services, permissions and players, and reads console lines. Everything it prints is also
// kept in lines(), so tests can read what players, the console and Discord were sent.
package standin.server;

import com.telvetor.mailboxgui.MailboxGUI;

import github.scarsz.discordsrv.DiscordSRV;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {
    private final File folder;
    private final Logger logger;
    private final List<String> lines = new ArrayList<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Thread mainThread = Thread.currentThread();

    private StandInServer(File folder) {
        this.folder = folder;
        this.logger = createLogger("");
        new File(folder, "plugins").mkdirs();
        Bukkit.setServer(this);
        try {
            if (userCache().exists()) {
                for (String name : Files.readAllLines(userCache().toPath())) players.put(name.toLowerCase(Locale.ROOT), new StandInPlayer(this, name));
            }
        } catch (IOException exception) {
            logger.warning("Could not read " + userCache() + ": " + exception.getMessage());
        }
    }

    /** Starts a server in the folder, on the calling thread as its main thread, with MailboxGUI and DiscordSRV enabled. */
    public static StandInServer start(File folder) throws Exception {
        StandInServer server = new StandInServer(folder);
        ClassLoader loader = StandInServer.class.getClassLoader();
        server.enable(server.register(new MailboxGUI(), MailboxGUI.description(), null, loader));
        server.enable(server.register(new DiscordSRV(), DiscordSRV.description(), null, loader));
        return server;
    }

    /** Loads a plugin from its jar with its own class loader, as a server does. */
    public Plugin load(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar);
             Reader reader = new InputStreamReader(jarFile.getInputStream(jarFile.getEntry("plugin.yml")), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        return register(plugin, description, jar, loader);
    }

    /** Loads a plugin whose classes and plugin.yml are on the caller's class path (tests), as if installed as plugins/<name>.jar. */
    public Plugin load(Class<? extends JavaPlugin> mainClass) throws Exception {
        ClassLoader loader = mainClass.getClassLoader();
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.getResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        return register(mainClass.getDeclaredConstructor().newInstance(), description,
                new File(getPluginsFolder(), description.getName() + ".jar"), loader);
    }

    private Plugin register(JavaPlugin plugin, PluginDescriptionFile description, File file, ClassLoader loader) {
        plugin.init(this, description, new File(getPluginsFolder(), description.getName()), file, loader,
                createLogger("[" + description.getName() + "] "));
        pluginManager.add(plugin);
        return plugin;
    }

    public void enable(Plugin plugin) { pluginManager.enablePlugin(plugin); }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    private Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    print("  " + record.getThrown());
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    /** Prints a line to standard output and keeps it for lines(). */
    public void print(String line) {
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
        }
    }

    /** Everything printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** Runs one console line (see README.md): join, quit, op, deop, as, tab, stop, or a console command. */
    public void command(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        String rest = words.length > 2 ? words[2] : "";
        String word = words[0].toLowerCase(Locale.ROOT);
        if (words.length < 2 && List.of("join", "quit", "op", "deop", "as", "tab").contains(word)) {
            print("Usage: " + word + " <player> ...");
            return;
        }
        switch (word) {
            case "join" -> join(words[1], rest.isBlank() ? "en_us" : rest.trim());
            // Unlike a server, quitting calls no PlayerQuitEvent, so plugins only see the player
            // go offline.
            case "quit" -> {
                StandInPlayer player = players.get(words[1].toLowerCase(Locale.ROOT));
                if (player != null && player.isOnline()) {
                    player.setOnline(false);
                    print(player.getName() + " left the game");
                }
            }
            case "op", "deop" -> player(words[1]).setOp(word.equals("op"));
            case "as" -> {
                StandInPlayer player = players.get(words[1].toLowerCase(Locale.ROOT));
                if (player == null || !player.isOnline()) print(words[1] + " is not online.");
                else dispatch(player, rest.trim());
            }
            case "tab" -> print("Tab completions: " + String.join(", ", tab(words[1], rest)));
            case "" -> { }
            default -> dispatch(console, line.trim());
        }
    }

    /** Players who ever joined are remembered in usercache.txt, as a server remembers its offline players. */
    private File userCache() { return new File(folder, "usercache.txt"); }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
            try {
                Files.writeString(userCache().toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                logger.warning("Could not write " + userCache() + ": " + exception.getMessage());
            }
            return new StandInPlayer(this, name);
        });
    }

    private void join(String name, String locale) {
        StandInPlayer player = player(name);
        player.setLocale(locale);
        if (player.isOnline()) return;
        player.setOnline(true);
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Runs a command line as the sender, the way a typed command runs. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" +");
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for the last word of the command line, typed by a player or "console". */
    public List<String> tab(String senderName, String commandLine) {
        CommandSender sender = senderName.equalsIgnoreCase("console") ? console : players.get(senderName.toLowerCase(Locale.ROOT));
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        Command command = words.length > 1 ? commandMap.getCommand(words[0]) : null;
        if (sender == null || command == null) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs ticks of the main thread now. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.heartbeat();
    }

    /** Ticks until the condition holds or the time is up; true when it holds. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick(1);
            Thread.sleep(2);
        }
        return true;
    }

    /** Disables every plugin, the last enabled first. */
    public void stop() {
        List<Plugin> enabled = new ArrayList<>(List.of(pluginManager.getPlugins()));
        java.util.Collections.reverse(enabled);
        enabled.forEach(pluginManager::disablePlugin);
        scheduler.shutdown();
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public StandInCommandMap getCommandMap() { return commandMap; }

    public Logger getLogger() { return logger; }

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "stand-in (MC: 1.21)"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public String getUpdateFolder() { return "update"; }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.isOnline() && player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return new OfflinePlayer() {
            @Override
            public String getName() { return null; }

            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public boolean isOnline() { return false; }
        };
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }
}
