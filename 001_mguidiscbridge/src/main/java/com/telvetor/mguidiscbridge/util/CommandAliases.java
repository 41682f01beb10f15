/*
 * Maps localized or alternative command words typed after /mbdiscord back to canonical words, and
 * canonical words out to a chosen language. A grammar keyed by 'root' or by a slash-joined path of
 * canonical words lists the words allowed at each position; normalize() walks arguments left to
 * right so each path is built from already canonical words, and suggestions() and render() reuse
 * allowed(), normalize() and translate() for tab-completion and for translating commands inside
 * text. All three maps are deep-copied into immutable maps and checked for single-word,
 * non-conflicting names at construction.
 */
package com.telvetor.mguidiscbridge.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommandAliases {
    /**
     * Captures everything after '/mbdiscord' and its whitespace up to the end of the line.
     */
    private static final Pattern COMMAND = Pattern.compile("/mbdiscord\\s+([^\\r\\n]*)");
    /**
     * Matches one or more leading colour codes such as '&a' or '§l', or hex codes written as '&#'
     * plus six hex digits.
     */
    private static final Pattern LEADING_COLOR =
        Pattern.compile("^(?:(?:[&§][0-9a-fk-or])|(?:&#[0-9a-f]{6}))+", Pattern.CASE_INSENSITIVE);
    private final Map<String, Map<String, String>> languages;
    private final Map<String, List<String>> grammar;
    private final Map<String, Map<String, List<String>>> alternatives;

    public CommandAliases(Map<String, Map<String, String>> languages,
                          Map<String, List<String>> grammar) {
        this(languages, grammar, Map.of());
    }

    public CommandAliases(Map<String, Map<String, String>> languages,
                          Map<String, List<String>> grammar,
                          Map<String, Map<String, List<String>>> alternatives) {
        Map<String, Map<String, String>> languageCopy = new HashMap<>();
        languages.forEach((locale, entries) -> languageCopy.put(locale, Map.copyOf(entries)));
        this.languages = Map.copyOf(languageCopy);
        Map<String, List<String>> grammarCopy = new HashMap<>();
        grammar.forEach((path, next) -> grammarCopy.put(path, List.copyOf(next)));
        this.grammar = Map.copyOf(grammarCopy);
        Map<String, Map<String, List<String>>> aliasCopy = new HashMap<>();
        alternatives.forEach((locale, byWord) -> {
            Map<String, List<String>> copy = new HashMap<>();
            byWord.forEach((word, values) -> copy.put(word, List.copyOf(values)));
            aliasCopy.put(locale, Map.copyOf(copy));
        });
        this.alternatives = Map.copyOf(aliasCopy);

        // For each language and grammar position, the word, its translation and its alternatives
        // must be non-blank single words, and no name may map case-insensitively to two different
        // words at the same position, since lookup would then be ambiguous.
        for (String language : languages.keySet()) {
            for (List<String> words : grammar.values()) {
                Map<String, String> seen = new HashMap<>();
                for (String word : words) {
                    List<String> names = new ArrayList<>(List.of(word));
                    names.add(translate(word, language));
                    names.addAll(alternatives.getOrDefault(language, Map.of())
                        .getOrDefault(word, List.of()));
                    for (String name : names) {
                        if (name.isBlank() || name.chars().anyMatch(Character::isWhitespace)) {
                            throw new IllegalArgumentException("Command alias must be a single word: " + word);
                        }
                        String previous = seen.putIfAbsent(name.toLowerCase(Locale.ROOT), word);
                        if (previous != null && !previous.equals(word)) {
                            throw new IllegalArgumentException("Conflicting command alias: " + name);
                        }
                    }
                }
            }
        }
    }

    public List<String> allowed(String[] canonical, int index) {
        // Position 0 reads the 'root' entry; e.g. index 2 with canonical ['mail','send'] reads
        // 'mail/send'. A path with no entry yields an empty list.
        return grammar.getOrDefault(index == 0 ? "root" : String.join("/", Arrays.copyOf(canonical, index)), List.of());
    }

    public String[] normalize(String[] arguments) {
        return normalize(arguments, "en");
    }

    public String[] normalize(String[] arguments, String language) {
        String[] result = arguments.clone();
        for (int i = 0; i < result.length; i++) {
            List<String> allowed = allowed(result, i);
            String token = result[i];
            // An exact canonical word is matched case-insensitively first, so 'MAIL' becomes
            // 'mail' without consulting translations.
            String canonical = allowed.stream()
                .filter(candidate -> candidate.equalsIgnoreCase(token)).findFirst().orElse(null);
            if (canonical != null) {
                result[i] = canonical;
                continue;
            }
            // The requested language is put first even when no translations are loaded for it, in
            // which case translate returns each word unchanged and only its alternatives can
            // match.
            List<String> locales = new ArrayList<>(new TreeSet<>(this.languages.keySet()));
            locales.remove(normalizeLanguage(language));
            locales.add(0, normalizeLanguage(language));
            // The requested language is tried first, then the others in sorted order.
            search:
            for (String locale : locales) {
                for (String word : allowed) {
                    // A token matches a word through its translation or any alternative in that
                    // locale; e.g. with 'de' mapping 'mail' to 'post', 'Post' becomes 'mail'. A
                    // token matching nothing, such as a player name, stays as typed.
                    if (translate(word, locale).equalsIgnoreCase(token)
                        || this.alternatives.getOrDefault(locale, Map.of()).getOrDefault(word, List.of())
                            .stream().anyMatch(value -> value.equalsIgnoreCase(token))) {
                        result[i] = word;
                        break search;
                    }
                }
            }
        }
        return result;
    }

    public String translate(String word, String language) {
        // Unknown languages and words without an entry fall back to the word itself.
        return this.languages.getOrDefault(normalizeLanguage(language), Map.of()).getOrDefault(word, word);
    }

    public static String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) {
            return "en";
        }
        String normalized = language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Examples: null or blank gives 'en', 'pt-BR' gives 'pt_br', and 'ptbr' is also mapped to
        // 'pt_br'.
        return normalized.equals("ptbr") ? "pt_br" : normalized;
    }

    public List<String> suggestions(List<String> options, String[] args, String language) {
        // Only options that are canonical words at the last argument position gain their
        // translation and alternatives; the LinkedHashSet keeps the caller's order and drops
        // duplicates.
        List<String> allowed = allowed(args, args.length - 1);
        Set<String> result = new LinkedHashSet<>();
        for (String option : options) {
            result.add(option);
            if (allowed.contains(option)) {
                result.add(translate(option, language));
                result.addAll(this.alternatives.getOrDefault(normalizeLanguage(language), Map.of())
                    .getOrDefault(option, List.of()));
            }
        }
        return new ArrayList<>(result);
    }

    public String render(String text, String language) {
        Matcher matcher = COMMAND.matcher(text);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            // Splitting at zero-width boundaries around each whitespace character keeps the spaces
            // as tokens of their own, so joining with an empty separator restores the original
            // spacing.
            String[] tokens = matcher.group(1).split("(?<=\\s)|(?=\\s)");
            List<String> canonical = new ArrayList<>();
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].isBlank()) {
                    continue;
                }
                String token = tokens[i];
                String prefix = "";
                Matcher leadingColor = LEADING_COLOR.matcher(token);
                if (leadingColor.find()) {
                    prefix = leadingColor.group();
                    token = token.substring(prefix.length());
                }
                // A colour code inside the token starts a suffix that is carried through
                // unchanged; whichever of '&' or '§' comes first is used.
                int color = token.indexOf('&');
                int sectionColor = token.indexOf('§');
                if (sectionColor >= 0 && (color < 0 || sectionColor < color)) {
                    color = sectionColor;
                }
                String suffix = color >= 0 ? token.substring(color) : "";
                if (color >= 0) {
                    token = token.substring(0, color);
                }
                // Trailing punctuation such as '.', ',' or ')' is moved into the suffix, e.g.
                // 'send.' becomes 'send' with suffix '.'; a token made only of punctuation stays
                // whole.
                String punctuation = token.replaceFirst("^.*?([.,;!?:)]+)$", "$1");
                if (!punctuation.equals(token)) {
                    token = token.substring(0, token.length() - punctuation.length());
                    suffix = punctuation + suffix;
                }
                List<String> allowed = allowed(canonical.toArray(String[]::new), canonical.size());
                boolean bracket = token.startsWith("<") && token.endsWith(">");
                String[] choices = (bracket ? token.substring(1, token.length() - 1) : token)
                    .split("\\|", -1);
                // Only the first '|' choice decides whether the token continues the command; at
                // the first token that is not an allowed word the loop stops and the remaining
                // tokens are rejoined untranslated.
                String[] normalized = normalize(append(canonical, choices[0]), language);
                String word = normalized[normalized.length - 1];
                if (!allowed.contains(word)) {
                    break;
                }
                // Each alternative in a '<a|b>' placeholder is translated when it is allowed at
                // this position and kept verbatim otherwise.
                for (int j = 0; j < choices.length; j++) {
                    String[] choice = normalize(append(canonical, choices[j]), language);
                    String value = choice[choice.length - 1];
                    if (allowed.contains(value)) {
                        choices[j] = translate(value, language);
                    }
                }
                tokens[i] = prefix + (bracket ? "<" : "") + String.join("|", choices)
                    + (bracket ? ">" : "") + suffix;
                canonical.add(word);
                // A token that carried trailing punctuation ends the command, so later words in
                // the sentence are not treated as arguments.
                if (!punctuation.equals(token) && !punctuation.isEmpty()) {
                    break;
                }
            }
            // Example: with root ['mail'], 'mail' -> ['send'] and German 'mail'->'post',
            // 'send'->'senden', '/mbdiscord mail send. Done' renders as '/mbdiscord post senden.
            // Done'; quoteReplacement stops '$' or '\' in the text being read as group references.
            matcher.appendReplacement(output, Matcher.quoteReplacement("/mbdiscord "
                + String.join("", tokens)));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    private static String[] append(List<String> prefix, String word) {
        List<String> result = new ArrayList<>(prefix);
        result.add(word);
        return result.toArray(String[]::new);
    }
}
