// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the handlers registered for one event type.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    /** One registered handler method: its owner, priority and invoker. */
    public record Registration(Plugin plugin, Listener listener, EventPriority priority, Consumer<Event> handler) {}

    private final List<Registration> registrations = new ArrayList<>();

    public synchronized void register(Registration registration) {
        registrations.add(registration);
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    public synchronized void unregister(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    public synchronized List<Registration> getRegistrations() {
        return List.copyOf(registrations);
    }
}
