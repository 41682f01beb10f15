// Stand-in for the MailboxGUI API: the DiscBridge version and protocols a MailboxGUI accepts.
package com.telvetor.mailboxgui.api.model;

public record DiscordCompatibilityRequirements(String minimumVersion, int minimumProtocol, int maximumProtocol) {
    /** Why a DiscBridge is refused, or SUPPORTED. */
    public enum Reason { SUPPORTED, VERSION_TOO_OLD, PROTOCOL_UNSUPPORTED }

    public boolean supports(String version, int protocol) {
        return reason(version, protocol) == Reason.SUPPORTED;
    }

    public Reason reason(String version, int protocol) {
        if (protocol < minimumProtocol || protocol > maximumProtocol) return Reason.PROTOCOL_UNSUPPORTED;
        return compare(version, minimumVersion) < 0 ? Reason.VERSION_TOO_OLD : Reason.SUPPORTED;
    }

    private static int compare(String left, String right) {
        String[] a = digits(left);
        String[] b = digits(right);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static String[] digits(String version) {
        String core = version == null ? "" : version.split("-", 2)[0];
        return core.replaceAll("[^0-9.]", "").split("\\.");
    }
}
