// Stand-in for the server's command map: labels (and "<prefix>:<label>") to commands, in the field knownCommands.
package standin.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

public class StandInCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = add(label, prefix, command);
        for (String alias : command.getAliases()) add(alias, prefix, command);
        command.register(this);
        return registered;
    }

    private boolean add(String label, String prefix, Command command) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.putIfAbsent(prefix + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null || knownCommands.get(key) == command;
    }

    @Override
    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }
}
