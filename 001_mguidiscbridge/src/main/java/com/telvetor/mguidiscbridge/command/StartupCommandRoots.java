/*
 * Computes at startup the command roots to register: three fixed English roots, then the
 * configured English localized roots, then those for the resolved server language, with duplicates
 * removed. It also tracks, per thread, which root invoked the current command, and picks the
 * grammar language from that root.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mguidiscbridge.util.CommandLocale;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class StartupCommandRoots {

    private final String language;
    private final List<String> aliases;
    private final Set<String> englishRoots;
    /**
     * Root label for the command running on this thread. An unset value is treated as mbdiscord.
     */
    private final ThreadLocal<String> root = new ThreadLocal<>();

    public StartupCommandRoots(String configuredLanguage, Set<String> supported,
                               Map<String, List<String>> localizedRoots) {
        language = CommandLocale.resolve(configuredLanguage, false, null, supported);
        LinkedHashSet<String> roots = new LinkedHashSet<>();
        roots.add("mbdiscord");
        roots.add("mailboxdiscord");
        roots.add("maildiscord");
        roots.addAll(localizedRoots.getOrDefault("en", List.of()));
        // Captured before the server-language roots are added, so only fixed and English names
        // count as English.
        englishRoots = roots.stream().map(value -> value.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        roots.addAll(localizedRoots.getOrDefault(language, List.of()));
        aliases = List.copyOf(roots);
    }

    public List<String> aliases() { return aliases; }

    public boolean isEnglishRoot(String value) {
        return englishRoots.contains(value.toLowerCase(Locale.ROOT));
    }

    public String root() {
        return root.get() == null ? "mbdiscord" : root.get();
    }

    public String grammar(boolean playerLanguage, String playerLocale,
                          Set<String> dictionaryLocales) {
        // A command entered through an English root starts resolution from en, and any other root
        // starts from the server language.
        return CommandLocale.resolve(isEnglishRoot(root()) ? "en" : language,
                playerLanguage, playerLocale, dictionaryLocales);
    }

    /**
     * The previous root is restored after the action, even when it throws, so nested calls unwind
     * correctly.
     */
    public <T> T withRoot(String selected, Supplier<T> action) {
        String previous = root.get();
        root.set(selected);
        try {
            return action.get();
        } finally {
            if (previous == null) root.remove();
            else root.set(previous);
        }
    }
}
