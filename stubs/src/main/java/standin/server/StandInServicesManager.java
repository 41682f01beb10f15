// Stand-in for the Bukkit services manager: providers per service type, the highest priority one first.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Registering and unregistering providers fire no ServiceRegisterEvent or ServiceUnregisterEvent
 * in this stub, unlike Bukkit, which calls both through the plugin manager.
 */
final class StandInServicesManager implements ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Registration> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
        registrations.sort(Comparator.comparing(Registration::priority).reversed());
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        for (Registration registration : registrations) {
            if (registration.service() == service) return service.cast(registration.provider());
        }
        return null;
    }
}
