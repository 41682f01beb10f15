/*
 * Asks MailboxGUI's API for its Discord compatibility requirements and turns the answer into a
 * Result saying whether this bridge's version and protocol are supported, plus the figures used in
 * a log warning. check does not let a RuntimeException or LinkageError escape: a null API, null
 * requirements or any such error yields an incompatible Result. minimum and protocols start as
 * "unknown" and are overwritten only once requirements are read, so failures report whatever was
 * known.
 */
package com.telvetor.mguidiscbridge.edition;

import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;

public final class DiscordRequirementsCheck {
    /**
     * Protocol number this bridge speaks; MailboxGuiCompatibility passes the same value.
     */
    public static final int INTEGRATION_PROTOCOL = 1;

    private DiscordRequirementsCheck() {}

    public record Result(boolean compatible, String minimumVersion, String protocols, String reason, int minimumProtocol, int maximumProtocol) {
        /**
         * Protocol bounds default to -1, meaning the requirements were never read.
         */
        public Result(boolean compatible, String minimumVersion, String protocols, String reason) {
            this(compatible, minimumVersion, protocols, reason, -1, -1);
        }

        public String warning(String installedVersion, int installedProtocol) {
            return "DiscBridge compatibility check failed: installed version=" + installedVersion + ", protocol=" + installedProtocol
                    + "; required minimum version=" + minimumVersion + ", protocols=" + protocols + "; " + reason
                    + ". Disabling only DiscBridge; MailboxGUI remains enabled and existing DiscBridge data is unchanged.";
        }
    }

    public static Result check(MailboxGUIApi api, String version, int protocol) {
        String minimum = "unknown";
        String protocols = "unknown";
        try {
            if (api == null) return new Result(false, minimum, protocols, "MailboxGUI API provider is unavailable");
            DiscordCompatibilityRequirements requirements = api.discordRequirements();
            if (requirements == null) return new Result(false, minimum, protocols, "Requirements are unavailable");
            minimum = requirements.minimumVersion();
            // Shown as an inclusive range text, e.g. bounds 1 and 3 give "1..3".
            protocols = requirements.minimumProtocol() + ".." + requirements.maximumProtocol();
            if (requirements.supports(version, protocol)) {
                return new Result(true, minimum, protocols, "", requirements.minimumProtocol(), requirements.maximumProtocol());
            }
            // The reason is the name of the value returned by reason(...).
            return new Result(false, minimum, protocols,
                    requirements.reason(version, protocol).name(), requirements.minimumProtocol(), requirements.maximumProtocol());
        } catch (RuntimeException | LinkageError exception) {
            return new Result(false, minimum, protocols, "MailboxGUI compatibility API is unavailable or invalid ("
                    + exception.getClass().getSimpleName() + ")");
        }
    }
}
