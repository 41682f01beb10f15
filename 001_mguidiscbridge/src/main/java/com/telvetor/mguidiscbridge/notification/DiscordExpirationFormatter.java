/*
 * Formats an epoch-millisecond expiration as a medium localized date-time in the given zone,
 * returning an empty string for zero or negative timestamps.
 */
package com.telvetor.mguidiscbridge.notification;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public final class DiscordExpirationFormatter {
    private DiscordExpirationFormatter() {
    }

    public static String format(long timestamp, String language, ZoneId zone) {
        if (timestamp <= 0L) return "";
        // A null or blank language defaults to en; underscores become hyphens and ptBR becomes
        // pt-BR, so pt_BR and ptBR both resolve to pt-BR.
        String tag = language == null || language.isBlank() ? "en" : language.trim().replace('_', '-');
        if (tag.equalsIgnoreCase("ptBR")) tag = "pt-BR";
        Locale locale = Locale.forLanguageTag(tag);
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale)
            .format(Instant.ofEpochMilli(timestamp).atZone(zone));
    }
}
