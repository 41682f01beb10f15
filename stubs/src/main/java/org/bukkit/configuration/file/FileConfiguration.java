// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file), written for this project's tests and stand-in server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text, keeping comments per path. */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() {
    }

    public abstract FileConfigurationOptions options();

    /** The configuration as text. */
    public abstract String saveToString();

    /** Replaces the values (and, when parsing comments, the comments) with those read from text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes {@link #saveToString()} in UTF-8, creating the parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Reads a UTF-8 file. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, unlike Bukkit, which throws
        // FileNotFoundException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Reads everything from the reader, then closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        loadFromString(text.toString());
    }

    /** The comment lines above a path; never null, a null element is a blank line. */
    public List<String> getComments(String path) {
        return commentsAt(path, false);
    }

    /** The comments after a path's value on its line; never null. */
    public List<String> getInlineComments(String path) {
        return commentsAt(path, true);
    }

    /** Sets the comment lines above an existing path (null or empty clears them). */
    public void setComments(String path, List<String> comments) {
        setCommentsAt(path, false, comments);
    }

    /** Sets the comments after an existing path's value (null or empty clears them). */
    public void setInlineComments(String path, List<String> comments) {
        setCommentsAt(path, true, comments);
    }
}
