/*
 * Renders Discord message templates in three steps. It resolves [[if:key]]…[[/if]] sections, drops
 * lines whose placeholders are all blank, and replaces {key} and %expiration% tokens with
 * sanitized values. sanitize is public because DiscordNotificationService also uses it to decide
 * whether a message is visible.
 */
package com.telvetor.mguidiscbridge.notification;

import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.text.MailTextFormatting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordTemplateRenderer {

    /**
     * Group 1 holds the key of a {key} token; the literal %expiration% has no group and reads the
     * "expiration" value.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)}|%expiration%");
    private static final Pattern SECTION = Pattern.compile("\\[\\[if:([a-zA-Z][a-zA-Z0-9_]*)]]|\\[\\[/if]]");

    private DiscordTemplateRenderer() {
    }

    /**
     * Null template lines are skipped, and a token whose key is absent from values is left in the
     * output as written.
     */
    public static List<String> render(List<String> template, Map<String, String> values) {
        List<String> result = new ArrayList<>();
        String message = sanitize(MailMessageRules.normalize(values.get("message")));
        boolean hasMessage = !message.isBlank();
        for (String line : optionalSections(template, values)) {
            if (line == null) continue;
            if (!hasMessage && line.contains("{message}")) {
                // A label line becomes meaningless when its message line is removed.
                if (line.strip().equals("{message}") && !result.isEmpty()
                        && result.get(result.size() - 1).matches("^[*_`~ ]*[^{}\\n]+[:：][*_`~ ]*$")) {
                    // Example: "**Note:**" followed by a line of just "{message}" loses both
                    // lines; the label may end in an ASCII or fullwidth colon wrapped in *, _, `,
                    // ~ or spaces.
                    result.remove(result.size() - 1);
                }
                continue;
            }
            Matcher optional = TOKEN.matcher(line);
            boolean hasValue = false;
            boolean hasOptionalValue = false;
            // A line is dropped when it has at least one {key} token other than mention and every
            // such value sanitizes to blank. Example: "Price: {price}" with an empty price
            // disappears, while "{sender} paid {price}" stays when the sender is set.
            while (optional.find()) {
                String key = normalizeToken(optional.group(1));
                if (key == null || "mention".equals(key)) continue;
                hasOptionalValue = true;
                hasValue |= !sanitize(values.get(key)).isBlank();
            }
            if (hasOptionalValue && !hasValue) continue;

            Matcher matcher = TOKEN.matcher(line);
            StringBuffer rendered = new StringBuffer();
            while (matcher.find()) {
                // Keys are normalized, so {recipientCount} reads "recipient_count". The message is
                // the copy sanitized above, mention goes in raw, and quoteReplacement keeps $ and
                // \ in values literal.
                String key = matcher.group(1) == null ? "expiration" : normalizeToken(matcher.group(1));
                String value = values.get(key);
                if ("message".equals(key)) {
                    value = message;
                } else if (value == null) value = matcher.group();
                else if (!"mention".equals(key)) value = sanitize(value);
                matcher.appendReplacement(rendered, Matcher.quoteReplacement(value));
            }
            matcher.appendTail(rendered);
            result.add(MailTextFormatting.plain(rendered.toString()));
        }
        return result;
    }

    /**
     * Returns the template itself when no line has a marker. A stack records whether each open
     * section is shown, which requires its parent to be shown and its key's sanitized value to be
     * non-blank. Text is kept only while the top of the stack is shown. A line that touched a
     * marker or lies inside a section is dropped if it ends up blank, e.g. "[[if:price]]Price:
     * {price}[[/if]]" with an empty price.
     */
    private static List<String> optionalSections(List<String> template, Map<String, String> values) {
        if (template.stream().filter(Objects::nonNull).noneMatch(line ->
                line.contains("[[if:") || line.contains("[[/if"))) return template;
        List<String> result = new ArrayList<>();
        ArrayDeque<Boolean> active = new ArrayDeque<>();
        int markers = 0;
        for (String line : template) {
            if (line == null) continue;
            String remainder = SECTION.matcher(line).replaceAll("");
            // Leftover marker text after removing well-formed markers, such as a key starting with
            // a digit, is rejected.
            if (remainder.contains("[[if:") || remainder.contains("[[/if")) {
                throw new IllegalArgumentException("Invalid optional template section marker.");
            }
            Matcher matcher = SECTION.matcher(line);
            StringBuilder rendered = new StringBuilder();
            int offset = 0;
            boolean conditional = !active.isEmpty();
            while (matcher.find()) {
                conditional = true;
                // Limits are 2048 markers per template and a nesting depth of 16; unmatched closes
                // and unclosed opens also throw.
                if (++markers > 2048) throw new IllegalArgumentException("Too many optional template sections.");
                if (active.isEmpty() || active.peek()) rendered.append(line, offset, matcher.start());
                if (matcher.group(1) != null) {
                    if (active.size() >= 16) throw new IllegalArgumentException("Optional template sections exceed nesting limit.");
                    boolean parent = active.isEmpty() || active.peek();
                    active.push(parent && !sanitize(values.get(normalizeToken(matcher.group(1)))).isBlank());
                } else {
                    if (active.isEmpty()) throw new IllegalArgumentException("Unmatched optional template section closing marker.");
                    active.pop();
                }
                offset = matcher.end();
            }
            if (active.isEmpty() || active.peek()) rendered.append(line, offset, line.length());
            String output = rendered.toString();
            if (conditional && output.isBlank()) continue;
            result.add(output);
        }
        if (!active.isEmpty()) throw new IllegalArgumentException("Unclosed optional template section.");
        return result;
    }

    /**
     * camelCase becomes lower snake case: "codPrice" gives "cod_price".
     */
    private static String normalizeToken(String key) {
        return key == null ? null
                : key.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.ROOT);
    }

    public static String sanitize(String raw) {
        if (raw == null) return "";
        String stripped = MailTextFormatting.plain(raw.replace("\r\n", "\n").replace('\r', '\n'));
        StringBuilder safe = new StringBuilder();
        stripped.codePoints().forEach(cp -> {
            if (cp == '\n' || cp == '\t') safe.appendCodePoint(cp);
            else if (Character.isISOControl(cp)
                    || (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069)) {
                // Control and bidirectional formatting characters are dropped.
            } else if (cp == '@') safe.append("@\u200b");
            else {
                if ("\\`*_~|><[]()#!".indexOf(cp) >= 0) safe.append('\\');
                safe.appendCodePoint(cp);
            }
        });
        return safe.toString().strip();
    }
}
