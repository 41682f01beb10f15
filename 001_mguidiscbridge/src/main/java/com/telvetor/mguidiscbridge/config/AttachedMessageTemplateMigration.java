package com.telvetor.mguidiscbridge.config;

import com.telvetor.mguidiscbridge.notification.BridgeMailType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Moves a base template that carries a {message} line to its -with-message variant and keeps the base without it,
 * dropping a label line before the message as DiscordTemplateRenderer does when no message is attached.
 */
public final class AttachedMessageTemplateMigration {
    /**
     * Matches a label line: text without braces ending in an ASCII or full-width colon, optionally
     * wrapped in markdown markers. For example, "**Message:**" matches.
     */
    private static final String LABEL = "^[*_`~ ]*[^{}\\n]+[:：][*_`~ ]*$";

    private AttachedMessageTemplateMigration() {}

    public static void split(ConfigurationSection source, YamlConfiguration target) {
        for (BridgeMailType type : BridgeMailType.values()) {
            if (!type.supportsAttachedMessageTemplate()) continue;
            // Covers both the normal and the expiration template of each type.
            for (boolean expire : new boolean[] {false, true}) {
                String basePath = "messages." + (expire ? type.getExpirationConfigMessagePath() : type.getConfigMessagePath());
                String withPath = "messages." + type.getTemplatePath(true, expire);
                // Only list values are split; a missing or scalar base is left alone.
                if (!(source.get(basePath, null) instanceof List<?>)) continue;
                List<String> template = source.getStringList(basePath);
                if (template.stream().noneMatch(line -> line.contains("{message}"))) continue;
                // Only a target that still holds this template (or none) is migrated; a replaced base stays as it is.
                if (target.get(basePath, null) != null && !template.equals(target.getStringList(basePath))) continue;
                // The source's own -with-message value is the user's choice and is never replaced.
                if (!(source.get(withPath, null) != null && target.get(withPath, null) != null)) target.set(withPath, new ArrayList<>(template));
                List<String> base = new ArrayList<>();
                for (String line : template) {
                    if (!line.contains("{message}")) { base.add(line); continue; }
                    // Every line containing {message} is dropped. A line that is only {message}
                    // also drops a label directly before it, e.g. ["From {sender}", "Message:",
                    // "{message}"] becomes ["From {sender}"].
                    if (line.strip().equals("{message}") && !base.isEmpty() && base.get(base.size() - 1).matches(LABEL)) base.remove(base.size() - 1);
                }
                target.set(basePath, base);
            }
        }
    }
}
