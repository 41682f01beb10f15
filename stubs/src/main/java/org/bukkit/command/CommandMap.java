// Stand-in for the Bukkit API (org.bukkit.command.CommandMap).
package org.bukkit.command;

public interface CommandMap {
    /** Registers {@code fallbackPrefix:label} and, when free, {@code label}; true when the plain label was free. */
    boolean register(String label, String fallbackPrefix, Command command);

    Command getCommand(String label);
}
