// Stand-in for the Bukkit configuration API (org.bukkit.configuration.file), written for this project's tests and stand-in server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML with snakeyaml: values are read with a safe constructor, comments
 * from the composed node tree; writing builds a node tree that carries the comments.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Pattern BLANK_WITH_SPACES = Pattern.compile("(?m)^ +$");

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads a file; a missing file gives an empty configuration, other errors are logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException missing) {
            // nothing to read yet
        } catch (IOException | InvalidConfigurationException exception) {
            // Bukkit logs this failure at SEVERE through the server's logger with the stack trace;
            // this stub prints one line to standard error instead, here and in the reader form.
            System.err.println("[WARNING] Cannot load " + file + ": " + exception);
        }
        return config;
    }

    /** Reads everything from the reader; errors are logged and what was read is returned. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            System.err.println("[WARNING] Cannot load configuration from stream: " + exception);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        options.headerLines(null);
        options.footerLines(null);
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Object data;
        try {
            // This is a plain SafeConstructor: unlike Bukkit's YamlConstructor, a mapping with a
            // '==' type key stays a map instead of being deserialized into a
            // ConfigurationSerializable object.
            data = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a mapping.");
        }
        Node node = null;
        if (options.parseComments()) {
            try {
                loader.setProcessComments(true);
                // Bukkit composes once with comment processing on and turns such an error into
                // InvalidConfigurationException; this stub drops the comments and keeps the
                // values.
                node = new Yaml(loader).compose(new StringReader(contents));
            } catch (RuntimeException exception) {
                // snakeyaml cannot place some oddly indented comments; the values are still read
            }
        }
        MappingNode root = node instanceof MappingNode mapping ? mapping : null;
        if (root != null) {
            List<CommentLine> carried = new ArrayList<>();
            relocateTrailingComments(root, carried);
            if (!carried.isEmpty()) {
                if (root.getEndComments() != null) {
                    carried.addAll(root.getEndComments());
                }
                root.setEndComments(carried);
            }
            readHeaderAndFooter(root);
        }
        if (data != null) {
            read("", (Map<?, ?>) data, root);
        }
    }

    /**
     * The header is the leading comment block up to the last blank line before the first key
     * (the rest stays with that key); the footer is what follows the last value.
     */
    private void readHeaderAndFooter(MappingNode root) {
        List<CommentLine> lead = new ArrayList<>();
        if (root.getBlockComments() != null) {
            lead.addAll(root.getBlockComments());
        }
        Node firstKey = root.getValue().isEmpty() ? null : root.getValue().get(0).getKeyNode();
        if (firstKey != null && firstKey.getBlockComments() != null) {
            lead.addAll(firstKey.getBlockComments());
        } else if (firstKey == null && root.getEndComments() != null) {
            lead.addAll(root.getEndComments());
        }
        int blank = -1;
        for (int i = 0; i < lead.size(); i++) {
            if (lead.get(i).getCommentType() == CommentType.BLANK_LINE) {
                blank = i;
            }
        }
        options.headerLines(trimBlanks(lines(lead.subList(0, Math.max(blank, 0)))));
        List<CommentLine> rest = new ArrayList<>(lead.subList(blank + 1, lead.size()));
        if (firstKey != null) {
            firstKey.setBlockComments(rest);
            options.footerLines(lines(root.getEndComments()));
        } else {
            options.footerLines(lines(rest));
        }
    }

    /**
     * snakeyaml reports indented comments that follow a block scalar ("|") as that scalar's inline
     * comments; those below the scalar's first line are moved, in document order, to the next key.
     */
    private static void relocateTrailingComments(Node node, List<CommentLine> carried) {
        if (node instanceof MappingNode mapping) {
            for (NodeTuple tuple : mapping.getValue()) {
                Node key = tuple.getKeyNode();
                if (!carried.isEmpty()) {
                    if (key.getBlockComments() != null) {
                        carried.addAll(key.getBlockComments());
                    }
                    key.setBlockComments(new ArrayList<>(carried));
                    carried.clear();
                }
                relocateTrailingComments(tuple.getValueNode(), carried);
            }
        } else if (node instanceof SequenceNode sequence) {
            for (Node item : sequence.getValue()) {
                relocateTrailingComments(item, carried);
            }
        } else if (node instanceof ScalarNode scalar && isBlockStyle(scalar) && scalar.getInLineComments() != null
                && scalar.getStartMark() != null) {
            List<CommentLine> inline = new ArrayList<>();
            for (CommentLine comment : scalar.getInLineComments()) {
                if (comment.getStartMark() != null && comment.getStartMark().getLine() > scalar.getStartMark().getLine()) {
                    carried.add(new CommentLine(comment.getStartMark(), comment.getEndMark(), comment.getValue(),
                            CommentType.BLOCK));
                } else {
                    inline.add(comment);
                }
            }
            scalar.setInLineComments(inline);
        }
    }

    private static boolean isBlockStyle(ScalarNode scalar) {
        return scalar.getScalarStyle() == DumperOptions.ScalarStyle.LITERAL
                || scalar.getScalarStyle() == DumperOptions.ScalarStyle.FOLDED;
    }

    private void read(String prefix, Map<?, ?> map, MappingNode node) {
        Map<String, NodeTuple> tuples = new HashMap<>();
        if (node != null) {
            for (NodeTuple tuple : node.getValue()) {
                if (tuple.getKeyNode() instanceof ScalarNode key) {
                    tuples.putIfAbsent(key.getValue(), tuple);
                }
            }
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String path = prefix + key;
            NodeTuple tuple = tuples.get(key);
            if (entry.getValue() instanceof Map<?, ?> child) {
                createSection(path);
                read(path + ".", child, tuple != null && tuple.getValueNode() instanceof MappingNode mapping ? mapping : null);
            } else if (entry.getValue() != null) {
                set(path, entry.getValue());
            } else {
                continue;
            }
            if (tuple != null) {
                setComments(path, lines(tuple.getKeyNode().getBlockComments()));
                List<String> inline = lines(tuple.getKeyNode().getInLineComments());
                inline.addAll(lines(tuple.getValueNode().getInLineComments()));
                inline.removeIf(line -> line == null);
                setInlineComments(path, inline);
            }
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        // This is always on, unlike Bukkit, which passes options().parseComments() here, so this
        // stub writes comments even when comment parsing is off.
        dumper.setProcessComments(true);
        // The indent is fixed at 2, while Bukkit reads it from options().indent().
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setSplitLines(false);
        dumper.setAllowUnicode(true);
        Representer representer = new SectionRepresenter(dumper);

        List<NodeTuple> tuples = tuples(this, "", options.copyDefaults() ? defaultSection() : null, representer);
        if (tuples.isEmpty()) {
            // An empty mapping is written as nothing but its header and footer.
            StringBuilder out = new StringBuilder();
            for (String line : leadingLines(options.getHeader(), options.getFooter())) {
                out.append(line == null ? "" : commentText(line)).append('\n');
            }
            return out.toString();
        }
        List<String> footer = options.getFooter();
        Node firstKey = tuples.get(0).getKeyNode();
        firstKey.setBlockComments(commentLines(
                leadingLines(options.getHeader(), lines(firstKey.getBlockComments())), CommentType.BLOCK));
        MappingNode root = new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
        root.setEndComments(commentLines(footer, CommentType.BLOCK));
        protectBlockScalars(root, !footer.isEmpty());
        StringWriter out = new StringWriter();
        new Yaml(representer, dumper).serialize(root, out);
        return BLANK_WITH_SPACES.matcher(out.toString()).replaceAll("");
    }

    /** The entries of a section (plus, with copyDefaults, the defaults it lacks) as node tuples. */
    private List<NodeTuple> tuples(ConfigurationSection section, String prefix, ConfigurationSection defaults,
                                   Representer representer) {
        Set<String> keys = new LinkedHashSet<>();
        if (section != null) {
            keys.addAll(section.getKeys(false));
        }
        if (defaults != null) {
            keys.addAll(defaults.getKeys(false));
        }
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : keys) {
            String path = prefix + key;
            Object value = section == null ? null : section.get(key, null);
            Object def = defaults == null ? null : defaults.get(key, null);
            ConfigurationSection defSection = def instanceof ConfigurationSection d ? d : null;
            Node keyNode = representer.represent(key);
            Node valueNode;
            if (value == null) {
                valueNode = defSection != null
                        ? mapping(tuples(null, path + ".", defSection, representer))
                        : representer.represent(def);
            } else if (value instanceof ConfigurationSection child) {
                valueNode = mapping(tuples(child, path + ".", defSection, representer));
            } else {
                valueNode = representer.represent(value);
            }
            List<CommentLine> block = commentLines(value == null ? List.of() : getComments(path), CommentType.BLOCK);
            if ((key.contains(" ") || key.contains("\t"))
                    && block.stream().allMatch(line -> line.getCommentType() == CommentType.BLANK_LINE)) {
                block.clear(); // snakeyaml drops blank lines that are all that precedes a key with a space
            }
            keyNode.setBlockComments(block);
            List<CommentLine> inline = commentLines(value == null ? List.of() : getInlineComments(path), CommentType.IN_LINE);
            if (!inline.isEmpty()) {
                if (valueNode instanceof ScalarNode scalar) {
                    if (isBlockStyle(scalar)) {
                        valueNode = doubleQuoted(scalar); // a comment after "|-" would not stay on its line
                    }
                    valueNode.setInLineComments(inline);
                } else if (isEmptyCollection(valueNode)) {
                    valueNode.setInLineComments(inline);
                } else {
                    keyNode.setInLineComments(inline);
                }
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return tuples;
    }

    /**
     * A block scalar ("|") swallows the blank lines and indented comments that follow it, so one
     * followed by comment lines (of the next key in document order, or the footer) is double-quoted.
     */
    private static Node protectBlockScalars(Node node, boolean followedByComments) {
        boolean followed = followedByComments;
        if (node instanceof ScalarNode scalar && followed && isBlockStyle(scalar)) {
            return doubleQuoted(scalar);
        } else if (node instanceof MappingNode mapping) {
            List<NodeTuple> tuples = mapping.getValue();
            for (int i = tuples.size() - 1; i >= 0; i--) {
                NodeTuple tuple = tuples.get(i);
                Node value = protectBlockScalars(tuple.getValueNode(), followed);
                if (value != tuple.getValueNode()) {
                    tuples.set(i, new NodeTuple(tuple.getKeyNode(), value));
                }
                List<CommentLine> comments = tuple.getKeyNode().getBlockComments();
                followed = comments != null && !comments.isEmpty();
            }
        } else if (node instanceof SequenceNode sequence) {
            List<Node> items = sequence.getValue();
            for (int i = items.size() - 1; i >= 0; i--) {
                items.set(i, protectBlockScalars(items.get(i), followed));
                followed = false;
            }
        }
        return node;
    }

    private static ScalarNode doubleQuoted(ScalarNode scalar) {
        ScalarNode quoted = new ScalarNode(scalar.getTag(), scalar.getValue(), null, null,
                DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        quoted.setInLineComments(scalar.getInLineComments());
        return quoted;
    }

    private static boolean isEmptyCollection(Node node) {
        return node instanceof MappingNode mapping ? mapping.getValue().isEmpty()
                : node instanceof SequenceNode sequence && sequence.getValue().isEmpty();
    }

    private static MappingNode mapping(List<NodeTuple> tuples) {
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static String commentText(String line) {
        return line.isEmpty() ? "#" : "# " + line;
    }

    private static CommentLine blankLine() {
        return new CommentLine(null, null, "", CommentType.BLANK_LINE);
    }

    /** Comment lines for snakeyaml; a null line is a blank line (dropped from inline comments). */
    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                if (type != CommentType.IN_LINE) {
                    result.add(blankLine());
                }
            } else {
                result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return result;
    }

    /** Comment text from snakeyaml's lines: null for a blank line, else the text after "# ". */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> result = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String value = comment.getValue();
                if (comment.getCommentType() == CommentType.BLANK_LINE) {
                    result.add(null);
                } else {
                    result.add(value.startsWith(" ") ? value.substring(1) : value);
                }
            }
        }
        return result;
    }

    /**
     * The header, a blank line, then the lines that follow it, arranged the way loading splits them
     * again (the header ends at the last blank line), so that saving a loaded text gives it back.
     */
    private static List<String> leadingLines(List<String> header, List<String> following) {
        List<String> all = trimBlanks(header);
        if (!all.isEmpty()) {
            all.add(null);
        }
        all.addAll(following);
        int blank = all.lastIndexOf(null);
        List<String> result = trimBlanks(all.subList(0, Math.max(blank, 0)));
        if (!result.isEmpty()) {
            result.add(null);
        }
        result.addAll(all.subList(blank + 1, all.size()));
        return result;
    }

    private static List<String> trimBlanks(List<String> lines) {
        int start = 0;
        int end = lines.size();
        while (start < end && lines.get(start) == null) {
            start++;
        }
        while (end > start && lines.get(end - 1) == null) {
            end--;
        }
        return new ArrayList<>(lines.subList(start, end));
    }

    /** Writes sections found inside lists as mappings. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            // Unlike Bukkit's YamlRepresenter, only ConfigurationSection is added, so
            // ConfigurationSerializable objects are not written in their serialized form.
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false),
                            DumperOptions.FlowStyle.BLOCK));
        }
    }
}
