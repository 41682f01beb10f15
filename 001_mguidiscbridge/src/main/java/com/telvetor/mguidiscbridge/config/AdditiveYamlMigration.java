package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.util.YamlTextSanitizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Additive YAML upgrades: defaults fill gaps but never replace a value, a section or a scalar ancestor. */
public final class AdditiveYamlMigration {
    private AdditiveYamlMigration() {}

    public static void addMissing(YamlConfiguration target, YamlConfiguration defaults) {
        for (String key : defaults.getKeys(true)) {
            Object value = defaults.get(key, null);
            // A non-empty default section is skipped because getKeys(true) also yields its leaves,
            // and those add it.
            if (target.get(key, null) != null || !canAdd(target, key)
                    || value instanceof ConfigurationSection section && !section.getKeys(false).isEmpty()) continue;
            // Sections appear with their first added leaf (empty default sections on their own) and take the defaults' comments.
            List<String> created = new ArrayList<>(List.of(key));
            // Collects the missing ancestors so they also get the defaults' comments. For example,
            // adding a.b.c to a target without "a" copies comments for a.b.c, a.b and a.
            for (String parent = parent(key); parent != null && target.get(parent, null) == null; parent = parent(parent)) created.add(parent);
            if (value instanceof ConfigurationSection) target.createSection(key); else target.set(key, value);
            for (String path : created) { target.setComments(path, defaults.getComments(path)); target.setInlineComments(path, defaults.getInlineComments(path)); }
        }
    }

    /** True when the path holds a leaf or nothing, and no ancestor of it is a scalar. */
    public static boolean canAdd(YamlConfiguration config, String path) {
        if (config.get(path, null) instanceof ConfigurationSection) return false;
        for (String parent = parent(path); parent != null; parent = parent(parent)) {
            Object value = config.get(parent, null);
            if (value != null && !(value instanceof ConfigurationSection)) return false;
        }
        return true;
    }

    public static void saveAtomic(YamlConfiguration config, Path file) throws IOException {
        Path target = file.toAbsolutePath(); Files.createDirectories(target.getParent());
        // The temp file sits beside the target, on the same file system, so the move can be
        // atomic.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            try (FileChannel output = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                // force(true) puts the bytes on disk before the rename makes them visible.
                ByteBuffer bytes = ByteBuffer.wrap(config.saveToString().getBytes(StandardCharsets.UTF_8)); while (bytes.hasRemaining()) output.write(bytes); output.force(true); }
            // Where atomic moves are unsupported, a plain replacing move is used instead.
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    /** Reads a file with its comments; bad YAML throws and the file is never rewritten here. */
    public static YamlConfiguration load(File file) throws IOException, InvalidConfigurationException {
        String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        YamlConfiguration config = new YamlConfiguration(); config.options().parseComments(true);
        try { config.loadFromString(raw); }
        catch (InvalidConfigurationException exception) {
            // Stray control characters are dropped in memory only, as YamlConfigurationLoader does (without its write-back).
            String sanitized = YamlTextSanitizer.removeInvalidYamlControlCharacters(raw);
            // If sanitizing changes nothing, the original parse error is thrown.
            if (sanitized.equals(raw)) throw exception;
            config.loadFromString(sanitized);
        }
        return config;
    }

    /**
     * For example, "a.b.c" gives "a.b", and a top-level key gives null.
     */
    private static String parent(String path) { int dot = path.lastIndexOf('.'); return dot < 0 ? null : path.substring(0, dot); }
}
