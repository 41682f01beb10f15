// Stand-in for the Bukkit API (org.bukkit.Bukkit): a static facade over the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Accepts any value, null included, and replaces an earlier server; Bukkit's setServer throws
     * once a server is already set.
     */
    public static void setServer(Server value) { server = value; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static boolean getOnlineMode() { return server.getOnlineMode(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getName() { return server.getName(); }
}
