/*
 * Reads a plugin descriptor capped at 65,536 bytes and pulls one top-level string value out of it
 * by parsing the text as YAML with SnakeYAML's SafeConstructor; readDescriptor supplies the text
 * that descriptorValue then queries.
 */
package com.telvetor.mguidiscbridge.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public final class UpdateArtifactValidator {
    private static final int MAX_DESCRIPTOR_BYTES = 65_536;

    private UpdateArtifactValidator() {
    }

    public static String readDescriptor(InputStream input) throws IOException {
        // Reading one byte past the limit tells an exactly full descriptor apart from an oversized
        // one.
        byte[] bytes = input.readNBytes(MAX_DESCRIPTOR_BYTES + 1);
        if (bytes.length > MAX_DESCRIPTOR_BYTES) {
            throw new IOException("Oversized plugin descriptor");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty string for blank or over-long content, a blank key, a non-map document,
     * duplicate keys, any parse failure or a non-string value.
     */
    public static String descriptorValue(String content, String key) {
        if (content == null || content.isBlank() || content.length() > MAX_DESCRIPTOR_BYTES
            || key == null || key.isBlank()) {
            return "";
        }
        try {
            LoaderOptions options = new LoaderOptions();
            options.setAllowDuplicateKeys(false);
            DumperOptions dumper = new DumperOptions();
            Object parsed = new Yaml(new SafeConstructor(options), new Representer(dumper),
                dumper, options).load(content);
            if (!(parsed instanceof Map<?, ?> descriptor)) {
                return "";
            }
            Object value = descriptor.get(key);
            return value instanceof String text ? text : "";
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }
}
