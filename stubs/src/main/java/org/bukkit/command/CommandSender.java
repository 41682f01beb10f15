// Stand-in for the Bukkit API (org.bukkit.command.CommandSender).
package org.bukkit.command;

import org.bukkit.permissions.Permission;

/**
 * Unlike Bukkit, this interface does not extend Permissible.
 */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean hasPermission(Permission permission);

    boolean isOp();
}
