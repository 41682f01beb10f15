/*
 * Reads Bukkit YAML configurations, retrying through YamlTextSanitizer: loadFile parses a file on
 * disk and, if removing invalid control characters changes the text, parses the cleaned text and
 * saves it back, whereas loadResource sanitizes a bundled resource every time before parsing.
 */
package com.telvetor.mguidiscbridge.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlConfigurationLoader {
    private YamlConfigurationLoader() {
    }

    public static YamlConfiguration loadFile(File file) throws IOException,
            InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException exception) {
            // Re-reads the file as UTF-8; a failure here throws its own IOException instead of the
            // first error, and when sanitizing changes nothing the first error is rethrown.
            String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            if (raw.equals(sanitized)) {
                throw exception;
            }
            // Load the cleaned text and write it back so the file parses next time.
            config.loadFromString(sanitized);
            // Saving follows a successful parse, so a file that still cannot load is left
            // unchanged.
            Files.writeString(file.toPath(), sanitized, StandardCharsets.UTF_8);
            return config;
        }
    }

    public static YamlConfiguration loadResource(JavaPlugin plugin, String resourcePath)
            throws IOException, InvalidConfigurationException {
        InputStream inputStream = plugin.getResource(resourcePath);
        // An absent resource returns null rather than throwing; callers have to handle that.
        if (inputStream == null) {
            return null;
        }
        try (inputStream) {
            String raw = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(sanitized);
            return config;
        }
    }
}
