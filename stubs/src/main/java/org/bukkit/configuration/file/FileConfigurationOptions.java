// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file), written for this project's tests and stand-in server.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Options of a {@link FileConfiguration}: header, footer, copyDefaults and parseComments. */
public class FileConfigurationOptions {
    private List<String> header = List.of();
    private List<String> footer = List.of();
    private boolean copyDefaults;
    private boolean parseComments = true;

    protected FileConfigurationOptions() {
    }

    /** The comment lines written at the top; never null, a null element is a blank line. */
    public List<String> getHeader() {
        return header;
    }

    /** The comment lines written at the end; never null, a null element is a blank line. */
    public List<String> getFooter() {
        return footer;
    }

    /** Whether saving also writes the defaults that are not set. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Whether loading reads comments, header and footer (true unless turned off). */
    public boolean parseComments() {
        return parseComments;
    }

    /**
     * Protected here, unlike Bukkit, whose parseComments and header setters are public.
     */
    protected void parseCommentsValue(boolean value) {
        parseComments = value;
    }

    protected void headerLines(List<String> lines) {
        header = copy(lines);
    }

    protected void footerLines(List<String> lines) {
        footer = copy(lines);
    }

    private static List<String> copy(List<String> lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                if (line == null) {
                    result.add(null);
                } else {
                    Collections.addAll(result, line.split("\r?\n", -1));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }
}
