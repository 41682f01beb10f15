// Stand-in for the Bukkit configuration API (org.bukkit.configuration), written for this project's tests and stand-in server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration section held in memory: one LinkedHashMap of entries per section, each entry
 * carrying its value and the comments written above it and after it. The root also holds the
 * defaults that {@link #addDefault} fills and {@link #get(String)} falls back to.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private final String name;
    private MemorySection defaults;

    /** Creates a root section. */
    protected MemorySection() {
        // Bukkit's root constructor throws IllegalStateException unless the object is a
        // Configuration, while this stub accepts any subclass.
        this.root = this;
        this.path = "";
        this.name = "";
    }

    /** Creates a section named {@code name} below {@code parent}; it is attached by the caller. */
    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
        this.name = name;
    }

    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inlineComments = List.of();
    }

    private record Location(MemorySection section, String key) {
    }

    /** Finds the section holding the last path element, creating sections on the way if asked. */
    private Location locate(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // The separator is always '.', while Bukkit reads it from the root's pathSeparator option.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String part = path.substring(start, dot);
            Entry entry = section.entries.get(part);
            if (entry != null && entry.value instanceof MemorySection child) {
                section = child;
            } else if (create) {
                section = (MemorySection) section.put(part, new LinkedHashMap<>());
            } else {
                return null;
            }
            start = dot + 1;
        }
        return new Location(section, path.substring(start));
    }

    private Entry entry(String path) {
        Location location = locate(path, false);
        return location == null ? null : location.section.entries.get(location.key);
    }

    /** Stores a value under a direct key, keeping the entry (and its comments) if it exists. */
    private Object put(String key, Object value) {
        Object stored = value;
        if (value instanceof ConfigurationSection || value instanceof Map) {
            MemorySection child = new MemorySection(this, key);
            child.fill(value); // filled before it is attached, so copying a section into itself is safe
            stored = child;
        }
        entries.computeIfAbsent(key, k -> new Entry()).value = stored;
        return stored;
    }

    private void fill(Object source) {
        if (source instanceof MemorySection section) {
            for (Map.Entry<String, Entry> e : section.entries.entrySet()) {
                Entry copy = new Entry();
                Object value = e.getValue().value;
                if (value instanceof MemorySection childSource) {
                    MemorySection child = new MemorySection(this, e.getKey());
                    child.fill(childSource);
                    value = child;
                }
                copy.value = value;
                copy.comments = e.getValue().comments;
                copy.inlineComments = e.getValue().inlineComments;
                entries.put(e.getKey(), copy);
            }
        } else if (source instanceof ConfigurationSection section) {
            for (String key : section.getKeys(false)) {
                put(key, section.get(key));
            }
        } else {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) source).entrySet()) {
                if (e.getValue() != null) {
                    put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    /**
     * Defaults are never included here, while Bukkit adds the default section's keys (and in
     * getValues its values) when the root's copyDefaults option is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, null, "", deep);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(null, values, "", deep);
        return values;
    }

    private void collect(Set<String> keys, Map<String, Object> values, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            String key = prefix + e.getKey();
            Object value = e.getValue().value;
            if (keys != null) {
                keys.add(key);
            } else {
                values.put(key, value);
            }
            if (deep && value instanceof MemorySection child) {
                child.collect(keys, values, key + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    /**
     * This ignores copyDefaults, which in Bukkit makes isSet answer like contains.
     */
    @Override
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(fullPath(path), null);
        }
        return value;
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Entry entry = entry(path);
        return entry == null ? def : entry.value;
    }

    @Override
    public void set(String path, Object value) {
        Location location = locate(path, value != null);
        if (location == null) {
            return;
        }
        if (value == null) {
            location.section.entries.remove(location.key);
        } else {
            location.section.put(location.key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        Location location = locate(path, true);
        return (ConfigurationSection) location.section.put(location.key, new LinkedHashMap<>());
    }

    @Override
    public String getString(String path) {
        return string(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        return string(get(path, null), def);
    }

    private static String string(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /**
     * Unlike Bukkit, a numeric String here and in getLong is parsed by number, so "12.7" gives 12;
     * Bukkit returns the default for any value that is not a Number.
     */
    @Override
    public int getInt(String path) {
        return number(get(path), 0).intValue();
    }

    @Override
    public int getInt(String path, int def) {
        return number(get(path, null), def).intValue();
    }

    @Override
    public long getLong(String path) {
        return number(get(path), 0L).longValue();
    }

    @Override
    public long getLong(String path, long def) {
        return number(get(path, null), def).longValue();
    }

    /** A Number as it is, a numeric String parsed, anything else def. */
    private static Number number(Object value, Number def) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof String s) {
            String text = s.trim();
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException notLong) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException notNumber) {
                    return def;
                }
            }
        }
        return def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new MemorySection();
        }
        root.defaults.set(fullPath(path), value);
    }

    /** The root's defaults (filled by addDefault), or null when there are none. */
    protected ConfigurationSection defaultSection() {
        return root.defaults;
    }

    /** The block (or inline) comments of a path: never null, a null element is a blank line. */
    protected List<String> commentsAt(String path, boolean inline) {
        Entry entry = entry(path);
        if (entry == null) {
            return List.of();
        }
        return Collections.unmodifiableList(new ArrayList<>(inline ? entry.inlineComments : entry.comments));
    }

    /** Replaces the block (or inline) comments of an existing path; ignored for a missing path. */
    protected void setCommentsAt(String path, boolean inline, List<String> comments) {
        Entry entry = entry(path);
        if (entry == null) {
            return;
        }
        List<String> lines = commentLines(comments);
        if (inline) {
            entry.inlineComments = lines;
        } else {
            entry.comments = lines;
        }
    }

    /** A copy of the comment lines, split at line breaks; null elements (blank lines) stay. */
    protected static List<String> commentLines(List<String> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (String comment : comments) {
                if (comment == null) {
                    lines.add(null);
                } else {
                    Collections.addAll(lines, comment.split("\r?\n", -1));
                }
            }
        }
        return Collections.unmodifiableList(lines);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
