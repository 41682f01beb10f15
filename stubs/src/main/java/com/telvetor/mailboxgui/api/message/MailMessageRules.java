// Stand-in for the MailboxGUI API: the rules a mail's attached message follows.
package com.telvetor.mailboxgui.api.message;

public final class MailMessageRules {
    private MailMessageRules() {}

    /** Line breaks become \n, trailing spaces of each line and blank edges are dropped; null becomes "". */
    public static String normalize(String message) {
        if (message == null) return "";
        return message.replace("\r\n", "\n").replace('\r', '\n').replaceAll("[ \\t]+\\n", "\n").strip();
    }
}
