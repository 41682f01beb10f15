// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): the fields of plugin.yml the stand-in server uses.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this(name, version, main, List.of(), List.of(), Map.of(), Map.of());
    }

    private PluginDescriptionFile(String name, String version, String main, List<String> depend, List<String> softDepend,
                                  Map<String, Map<String, Object>> commands, Map<String, Map<String, Object>> permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = depend;
        this.softDepend = softDepend;
        this.commands = commands;
        this.permissions = permissions;
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        this(read(reader));
    }

    private PluginDescriptionFile(Map<?, ?> yaml) throws InvalidDescriptionException {
        // Bukkit rejects a name outside letters, digits, spaces, '_', '.' and '-', turns spaces
        // into underscores and refuses a main class in the org.bukkit package; here each field is
        // just the value's text.
        this(text(yaml, "name"), text(yaml, "version"), text(yaml, "main"), list(yaml.get("depend")),
                list(yaml.get("softdepend")), sections(yaml.get("commands")), sections(yaml.get("permissions")));
    }

    private static Map<?, ?> read(Reader reader) throws InvalidDescriptionException {
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (loaded instanceof Map<?, ?> map) return map;
        } catch (RuntimeException exception) {
            throw new InvalidDescriptionException(exception.getMessage());
        }
        throw new InvalidDescriptionException("plugin.yml is not a mapping");
    }

    private static String text(Map<?, ?> yaml, String key) throws InvalidDescriptionException {
        Object value = yaml.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    private static List<String> list(Object value) {
        return value instanceof List<?> items ? items.stream().map(String::valueOf).toList() : List.of();
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, section) -> {
                Map<String, Object> entries = new LinkedHashMap<>();
                if (section instanceof Map<?, ?> fields) fields.forEach((field, fieldValue) -> entries.put(String.valueOf(field), fieldValue));
                result.put(String.valueOf(key), entries);
            });
        }
        return result;
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public String getFullName() { return name + " v" + version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /**
     * Bukkit returns a List of Permission objects here; this gives the raw sections keyed by node
     * name.
     */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }

    /** Thrown when plugin.yml cannot be read. */
    public static final class InvalidDescriptionException extends Exception {
        public InvalidDescriptionException(String message) {
            super(message);
        }
    }
}
