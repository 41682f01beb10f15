/*
 * Chooses the command language: the client's locale if following the client and supported, else
 * its base before '_', else the configured language if supported, else 'en'; e.g. client 'de-AT'
 * with only 'de' supported gives 'de'.
 */
package com.telvetor.mguidiscbridge.util;

import java.util.Set;

public final class CommandLocale {
    private CommandLocale() {
    }

    public static String resolve(String configured, boolean followClient, String client,
                                 Set<String> supported) {
        String fallback = CommandAliases.normalizeLanguage(configured);
        if (!supported.contains(fallback)) {
            fallback = "en";
        }
        if (!followClient || client == null || client.isBlank()) {
            return fallback;
        }
        String locale = CommandAliases.normalizeLanguage(client);
        if (supported.contains(locale)) {
            return locale;
        }
        int separator = locale.indexOf('_');
        String base = separator > 0 ? locale.substring(0, separator) : locale;
        return supported.contains(base) ? base : fallback;
    }
}
