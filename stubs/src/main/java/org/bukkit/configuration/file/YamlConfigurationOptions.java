// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file), written for this project's tests and stand-in server.
package org.bukkit.configuration.file;

import java.util.List;

/** Options of a {@link YamlConfiguration}; the setters return this type (bStats links them so). */
public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions() {
    }

    /** Sets the header from one text; line breaks split it into lines, null clears it. */
    public YamlConfigurationOptions header(String value) {
        headerLines(value == null ? null : List.of(value));
        return this;
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseCommentsValue(value);
        return this;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        headerLines(value);
        return this;
    }

    public YamlConfigurationOptions setFooter(List<String> value) {
        footerLines(value);
        return this;
    }
}
