// Stand-in for the MailboxGUI API: MailboxGUI's text formatting, '&' and '§' colour codes and &#rrggbb colours.
package com.telvetor.mailboxgui.api.text;

import java.util.regex.Pattern;

public final class MailTextFormatting {
    private static final Pattern HEX = Pattern.compile("(?i)[&§]#([0-9a-f]{6})");
    private static final Pattern CODE = Pattern.compile("(?i)[&§]([0-9a-fk-or])");

    private MailTextFormatting() {}

    /** The text without any colour or format code. */
    public static String plain(String text) {
        if (text == null) return "";
        return CODE.matcher(HEX.matcher(text).replaceAll("")).replaceAll("");
    }

    /** The text with its codes as legacy '§' codes, a hex colour as §x§r§r§g§g§b§b. */
    public static String legacy(String text) {
        if (text == null) return "";
        String hex = HEX.matcher(text).replaceAll(match -> {
            StringBuilder out = new StringBuilder("\u00A7x");
            for (char c : match.group(1).toLowerCase().toCharArray()) out.append('\u00A7').append(c);
            return out.toString();
        });
        return CODE.matcher(hex).replaceAll(match -> "\u00A7" + match.group(1).toLowerCase());
    }
}
