// Stand-in for the MailboxGUI API: the running MailboxGUI's API, or null when it is not enabled.
package com.telvetor.mailboxgui.api;

public final class MailboxGUIApiProvider {
    private static volatile MailboxGUIApi api;

    private MailboxGUIApiProvider() {}

    public static MailboxGUIApi get() { return api; }

    public static void set(MailboxGUIApi value) { api = value; }
}
