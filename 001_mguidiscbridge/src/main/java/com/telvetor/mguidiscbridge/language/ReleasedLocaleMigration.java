/*
 * Upgrades a user's locale YAML to the current defaults while keeping the user's own changes.
 * referencePaths lists the shipped locale files of earlier releases. merge first rejects files
 * whose schema version is newer than the defaults' or whose template-profile is not a string. It
 * then clones the user file with its comments, overwrites only values that still equal a shipped
 * reference (plus metadata keys) and adds missing keys. validateDeclaredSchema checks the raw YAML
 * tags of the top-level version and template-profile entries.
 */
package com.telvetor.mguidiscbridge.language;

import com.telvetor.mguidiscbridge.config.AdditiveYamlMigration;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

public final class ReleasedLocaleMigration {
    private ReleasedLocaleMigration() {
    }

    public static final List<String> RELEASED_VERSIONS =
    List.of("1.0.0", "1.0.1", "1.1.0", "1.1.1", "2.0.0");

    /**
     * Only "language" and "disclanguage" are accepted; any other family throws. For disclanguage
     * with locale en, releases 1.0.0 and 1.0.1 also add their released-config file, giving seven
     * paths: messages then config for 1.0.0, the same for 1.0.1, then messages for 1.1.0, 1.1.1
     * and 2.0.0.
     */
    public static List<String> referencePaths(String family, String locale) {
        if (!Set.of("language", "disclanguage").contains(family)) {
            throw new IllegalArgumentException("Unknown locale family");
        }
        List<String> paths = new ArrayList<>();
        for (String release : RELEASED_VERSIONS) {
            paths.add(family + "/legacy/released/" + release + "/messages_" + locale + ".yml");
            if (family.equals("disclanguage") && locale.equals("en")
            && (release.equals("1.0.0") || release.equals("1.0.1"))) {
                paths.add("released-config/" + release + ".yml");
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(paths);
    }

    /**
     * Throws when current declares a version above the one in defaults, for example current 3 with
     * defaults 2. A version absent from current passes. The defaults' value is read first, so
     * defaults without a valid version also throw.
     */
    public static void validateSchema(
    final YamlConfiguration current,
    final YamlConfiguration defaults,
    final String versionPath) {
        final long supported = schemaVersion(defaults.get(versionPath));
        if (current.contains(versionPath, true)) {
            final long version = schemaVersion(current.get(versionPath));
            if (version > supported) {
                throw new IllegalArgumentException("Newer " + versionPath + "; file preserved");
            }
        }
        if (current.contains("template-profile", true)
        && !(current.get("template-profile") instanceof String)) {
            throw new IllegalArgumentException("Malformed template-profile; file preserved");
        }
    }

    /**
     * Accepts only integral boxed types with non-negative values; null, doubles, strings and
     * negatives all throw. The && terms bind before ||, so the cast is reached only for integral
     * types.
     */
    private static long schemaVersion(final Object value) {
        if (!(value instanceof Byte) && !(value instanceof Short)
        && !(value instanceof Integer) && !(value instanceof Long)
        || ((Number) value).longValue() < 0) {
            throw new IllegalArgumentException("Malformed schema version; file preserved");
        }
        return ((Number) value).longValue();
    }

    /**
     * Works on the composed node tree, so a quoted "2" keeps its string tag and is rejected as a
     * version. An empty document composes to null and passes, while a root list or scalar throws.
     * Only top-level entries with scalar keys are checked, duplicates included.
     */
    public static void validateDeclaredSchema(final String yaml, final String versionPath) {
        final Node node = new Yaml().compose(new StringReader(yaml));
        if (!(node instanceof MappingNode mapping)) {
            if (node == null) return;
            throw new IllegalArgumentException("Malformed locale document; file preserved");
        }
        for (final NodeTuple entry : mapping.getValue()) {
            if (!(entry.getKeyNode() instanceof ScalarNode key)) continue;
            if (key.getValue().equals(versionPath) && !entry.getValueNode().getTag().equals(Tag.INT))
                throw new IllegalArgumentException("Malformed declared schema version; file preserved");
            if (key.getValue().equals("template-profile") && !entry.getValueNode().getTag().equals(Tag.STR))
                throw new IllegalArgumentException("Malformed declared template-profile; file preserved");
        }
    }

    public static YamlConfiguration merge(
    final YamlConfiguration current,
    final YamlConfiguration defaults,
    final List<YamlConfiguration> references,
    final Set<String> metadata) {
        // Each metadata key ending in -version is checked before anything is copied, so a rejected
        // file is never rewritten by this method.
        for (final String key : metadata) {
            if (key.endsWith("-version")) {
                validateSchema(current, defaults, key);
            }
        }
        final YamlConfiguration result = new YamlConfiguration();
        result.options().parseComments(true);
        try {
            // Round-tripping through text gives a separate copy that keeps current's comments,
            // because parseComments is enabled before loading.
            result.loadFromString(current.saveToString());
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException("Cannot clone validated locale", exception);
        }
        // Each comment line shipped in any reference, header included, counts as stock, so only
        // lines the user wrote survive the comment merge below.
        final Set<String> stockComments = new HashSet<>();
        for (final YamlConfiguration reference : references) {
            if (reference == null) continue;
            stockComments.addAll(reference.options().getHeader());
            for (final String key : reference.getKeys(true)) stockComments.addAll(reference.getComments(key));
        }
        // Sections are skipped so only leaf values are replaced, and only where
        // AdditiveYamlMigration.canAdd allows the key.
        for (final String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)
            || !AdditiveYamlMigration.canAdd(result, key)) {
                continue;
            }
            // A value counts as stock when some reference holds the key with a value equal to
            // current's. Example: current greeting "Hi" equals the 1.0.0 file's "Hi", so the new
            // default replaces it; a user-edited "Yo" matches no reference and stays.
            final boolean stock =
            references.stream().filter(Objects::nonNull)
            .anyMatch(
            candidate ->
            candidate.contains(key, true)
            && Objects.equals(current.get(key), candidate.get(key)));
            // Metadata keys take the default value even when the user edited them.
            if (!metadata.contains(key) && !stock) continue;
            result.set(key, defaults.get(key));
        }
        // Keys still absent from the clone are then filled from defaults.
        AdditiveYamlMigration.addMissing(result, defaults);
        for (final String key : defaults.getKeys(true)) {
            if (!result.contains(key, true)) {
                continue;
            }
            // Default comments come first; user lines follow unless they are stock or already
            // present.
            final List<String> comments = new ArrayList<>(defaults.getComments(key));
            for (final String line : current.getComments(key)) {
                if (line != null
                && !stockComments.contains(line)
                && !comments.contains(line)) comments.add(line);
            }
            result.setComments(key, comments);
            // Inline comments come from current only for keys that current contains.
            if (current.contains(key, true)) {
                result.setInlineComments(key, current.getInlineComments(key));
            }
        }
        // The header is merged the same way; the footer is taken from current unchanged.
        final List<String> header = new ArrayList<>(defaults.options().getHeader());
        for (final String line : current.options().getHeader()) {
            if (line != null
            && !stockComments.contains(line)
            && !header.contains(line)) header.add(line);
        }
        result.options().setHeader(header);
        result.options().setFooter(current.options().getFooter());
        return result;
    }
}
