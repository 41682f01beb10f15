/*
 * Registers extra top-level command names that forward to a delegate command, and removes them
 * again on reload or close. Each name gets a RootCommand wrapper that passes its own name to the
 * delegate as the label. registered holds the wrappers this registry owns, compared by reference,
 * and available holds the aliases whose registration succeeded. Cleanup removes wrappers from the
 * known-commands map by reference before unregistering them, and a reload skips all registration
 * if that cleanup cannot finish.
 */
package com.telvetor.mguidiscbridge.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;

public final class LocalizedRootRegistry {

    private final CommandMap commandMap;
    /**
     * The command map's name-to-command table, edited directly to remove this registry's entries.
     */
    private final Map<String, Command> known;
    private final Plugin owner;
    private final Command delegate;
    /**
     * Identity-based set, so each wrapper is tracked as a distinct object.
     */
    private final Set<Command> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<String> available = new HashSet<>();

    public LocalizedRootRegistry(CommandMap commandMap, Map<String, Command> known,
                                 Plugin owner, Command delegate) {
        this.commandMap = commandMap;
        this.known = known;
        this.owner = owner;
        this.delegate = delegate;
    }

    public void reload(Collection<String> aliases, Consumer<String> warning) {
        // New wrappers are never registered alongside old ones that could not be removed.
        if (!cleanup()) {
            warning.accept("Localized command roots could not be removed; retaining existing registrations and skipping re-registration.");
            return;
        }
        // Input order is kept, duplicates collapse, and null entries are skipped.
        for (String input : new LinkedHashSet<>(aliases)) {
            if (input == null) continue;
            String alias = input.toLowerCase(Locale.ROOT);
            // The English root, aliases already added in this pass and names already mapped to the
            // delegate itself are skipped without a warning.
            if (alias.equals("mbdiscord") || available.contains(alias) || known.get(alias) == delegate)
                continue;
            // Only letters, digits, underscore and hyphen are accepted, in any script: "boîte"
            // passes and "mail box" fails.
            if (!alias.matches("[\\p{L}\\p{N}_-]+")) {
                warning.accept("Invalid localized command root: " + input);
                continue;
            }
            // Names held by another command, including the plugin-prefixed form, are left
            // untouched.
            if (known.containsKey(alias) || known.containsKey("mailboxguidiscbridge:" + alias)) {
                warning.accept("Localized command root /" + alias + " is already owned; keeping English /mbdiscord.");
                continue;
            }
            Command wrapper = new RootCommand(alias);
            // The wrapper is tracked before registering, so it can still be cleaned up if
            // registration is partial.
            registered.add(wrapper);
            // register returns false when the plain label was already taken and only the
            // fallback-prefixed name was added. The wrapper is then removed again.
            if (commandMap.register(alias, "mailboxguidiscbridge", wrapper)) {
                available.add(alias);
            } else {
                // If some entry cannot be removed, the wrapper stays tracked so a later cleanup
                // can retry it.
                if (removeIdentity(wrapper)) {
                    wrapper.unregister(commandMap);
                    registered.remove(wrapper);
                }
                warning.accept("Could not register localized command root /" + alias);
            }
        }
    }

    /**
     * True only when the alias registered successfully and the map still points at this registry's
     * wrapper for it.
     */
    public boolean available(String alias) {
        return alias != null && available.contains(alias.toLowerCase(Locale.ROOT))
                && registered.contains(known.get(alias.toLowerCase(Locale.ROOT)));
    }

    public void close() {
        if (!cleanup()) owner.getLogger().warning(
                "Localized command root cleanup is unavailable; existing registrations were retained safely.");
    }

    /**
     * Removes every key bound to this exact object, then reports whether none remain. Iterating a
     * copy of the keys allows removal during the loop, and the two-argument remove leaves alone a
     * key that was rebound in between.
     */
    private boolean removeIdentity(Command command) {
        for (String key : new ArrayList<>(known.keySet())) {
            if (known.get(key) == command) known.remove(key, command);
        }
        return known.values().stream().noneMatch(value -> value == command);
    }

    /**
     * Wrappers that cannot be fully removed stay in registered and make the result false.
     * Afterwards, available is trimmed to the aliases still bound to a tracked wrapper.
     */
    private boolean cleanup() {
        boolean complete = true;
        Iterator<Command> iterator = registered.iterator();
        while (iterator.hasNext()) {
            Command command = iterator.next();
            try {
                if (!removeIdentity(command)) {
                    complete = false;
                    continue;
                }
                command.unregister(commandMap);
                iterator.remove();
            } catch (RuntimeException exception) {
                complete = false;
            }
        }
        available.removeIf(alias -> !registered.contains(known.get(alias)));
        return complete;
    }

    private final class RootCommand extends Command implements PluginIdentifiableCommand {
        RootCommand(String name) {
            super(name);
        }

        @Override
        public Plugin getPlugin() {
            return owner;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!owner.isEnabled()) return false;
            return delegate.execute(sender, getName(), args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] args) {
            return owner.isEnabled()
                    ? delegate.tabComplete(sender, getName(), args) : List.of();
        }
    }
}
