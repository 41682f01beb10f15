/*
 * Static checks gating DiscBridge on MailboxGUI: whether a MailboxGUI version meets the fixed
 * requirement built here, whether DiscBridge's Free or Premium build matches the MailboxGUI
 * edition, and the text shown on an edition mismatch.
 */
package com.telvetor.mguidiscbridge.edition;

import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;

/**
 * Checks MailboxGUI version and edition compatibility.
 */
public final class MailboxGuiCompatibility {
    private MailboxGuiCompatibility() {}

    public static boolean isSupportedVersion(String version) {
        // Any exception while building or evaluating the requirement, such as a malformed version,
        // counts as unsupported.
        try {
            return new DiscordCompatibilityRequirements("6.1.0", 1, DiscordRequirementsCheck.INTEGRATION_PROTOCOL)
                    .supports(version, DiscordRequirementsCheck.INTEGRATION_PROTOCOL);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean matchesEdition(boolean premiumBuild, Object edition, Object premiumCapability) {
        // Only an enum named FREE or PREMIUM and a Boolean flag are accepted. All three must
        // agree: build true, PREMIUM, flag true gives true; the flag false gives false.
        if (!(edition instanceof Enum<?> editionValue) || !(premiumCapability instanceof Boolean marked)) return false;
        if (!editionValue.name().equals("FREE") && !editionValue.name().equals("PREMIUM")) return false;
        boolean premiumMailboxGui = editionValue.name().equals("PREMIUM");
        return marked == premiumMailboxGui && premiumBuild == premiumMailboxGui;
    }

    /**
     * Guidance text is picked by which DiscBridge build is running.
     */
    public static String mismatchGuidance(boolean premiumBuild) {
        return premiumBuild
                ? "DiscBridge Premium cannot run with MailboxGUI Free. Install MailboxGUI Premium, or use DiscBridge Free with MailboxGUI Free to keep Discord notifications."
                : "DiscBridge Free cannot run with MailboxGUI Premium. Upgrade to DiscBridge Premium to keep Discord notifications, or use MailboxGUI Free with DiscBridge Free.";
    }
}
