// Stand-in for the Bukkit configuration API (org.bukkit.configuration), written for this project's tests and stand-in server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by '.'-separated paths. */
public interface ConfigurationSection {
    /** Keys in insertion order; deep adds section and leaf paths below, relative to this section. */
    Set<String> getKeys(boolean deep);

    /** Keys and values; deep adds the values below under their relative paths. */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    /** True when the path has a value of its own (defaults ignored). */
    boolean isSet(String path);

    String getName();

    /** The value, falling back to the defaults; null when absent. */
    Object get(String path);

    /** The value, or def when absent (defaults ignored). */
    Object get(String path, Object def);

    /** Sets a value; null removes it, a Map becomes a section, a section is copied. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    void addDefault(String path, Object value);
}
