// Stand-in for the Bukkit plugin manager: enables and disables plugins, their plugin.yml commands and
// permission defaults, and delivers events to @EventHandler methods by priority.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();
    private final Set<HandlerList> handlerLists = new HashSet<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (String dependency : plugin.getDescription().getDepend()) {
            if (!isPluginEnabled(dependency)) {
                server.getLogger().severe("Could not enable '" + plugin.getName() + "': Unknown dependency " + dependency);
                return;
            }
        }
        plugin.getDescription().getCommands().forEach((name, fields) -> {
            if (server.getCommandMap().getCommand(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name) != null) return;
            PluginCommand command = new PluginCommand(name, plugin);
            if (fields.get("aliases") instanceof List<?> aliases) command.setAliases(aliases.stream().map(String::valueOf).toList());
            else if (fields.get("aliases") != null) command.setAliases(List.of(String.valueOf(fields.get("aliases"))));
            if (fields.get("usage") != null) command.setUsage(String.valueOf(fields.get("usage")));
            server.getCommandMap().register(name, plugin.getName(), command);
        });
        plugin.getDescription().getPermissions().forEach((node, fields) -> permissions.put(node.toLowerCase(Locale.ROOT), fields));
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", throwable);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), throwable);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        for (HandlerList list : handlerLists) list.unregister(plugin);
    }

    /** Every permission node the enabled plugins declared. */
    public List<String> permissionNodes() { return List.copyOf(permissions.keySet()); }

    /** Whether a player who is not op holds the node through plugin.yml defaults (with children). */
    boolean hasDefaultPermission(String node, boolean op) {
        Set<String> granted = new HashSet<>();
        permissions.forEach((name, fields) -> {
            String value = String.valueOf(fields.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
            if (value.equals("true") || (value.equals("op") && op) || (value.equals("not op") && !op)) grant(name, granted);
        });
        return granted.contains(node.toLowerCase(Locale.ROOT));
    }

    private void grant(String node, Set<String> granted) {
        if (!granted.add(node)) return;
        Map<String, Object> fields = permissions.get(node);
        if (fields != null && fields.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, value) -> {
                if (Boolean.TRUE.equals(value)) grant(String.valueOf(child).toLowerCase(Locale.ROOT), granted);
            });
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) methods.addAll(List.of(type.getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<?> eventType = method.getParameterTypes()[0];
            HandlerList list = handlerList(eventType);
            method.setAccessible(true);
            handlerLists.add(list);
            list.register(new HandlerList.Registration(plugin, listener, annotation.priority(), event -> {
                if (!eventType.isInstance(event)) return;
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + plugin.getDescription().getFullName(), exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }));
        }
    }

    private static HandlerList handlerList(Class<?> eventType) {
        for (Class<?> type = eventType; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Look further up.
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList method in " + eventType.getName());
    }

    @Override
    public void callEvent(Event event) {
        for (HandlerList.Registration registration : event.getHandlers().getRegistrations()) {
            if (registration.plugin().isEnabled()) registration.handler().accept(event);
        }
    }
}
