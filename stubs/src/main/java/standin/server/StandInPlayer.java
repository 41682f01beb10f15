// Stand-in for a Minecraft player on the stand-in server: what it is sent prints as "[<player>] <text>".
package standin.server;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private String locale = "en_us";
    private boolean op;
    private boolean online;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.print("[" + name + "] " + ChatColor.stripColor(line));
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    void setOnline(boolean value) { online = value; }

    @Override
    public String getLocale() { return locale; }

    void setLocale(String value) { locale = value; }

    @Override
    public boolean isOp() { return op; }

    void setOp(boolean value) { op = value; }

    @Override
    public boolean hasPermission(String node) {
        return op || server.getPluginManager().hasDefaultPermission(node, false);
    }

    @Override
    public boolean hasPermission(Permission permission) { return hasPermission(permission.getName()); }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
