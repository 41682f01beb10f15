// Stand-in for the server console: what it is sent prints as it is, colour codes stripped.
package standin.server;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) { this.server = server; }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.print(ChatColor.stripColor(line));
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean hasPermission(Permission permission) { return true; }

    @Override
    public boolean isOp() { return true; }
}
