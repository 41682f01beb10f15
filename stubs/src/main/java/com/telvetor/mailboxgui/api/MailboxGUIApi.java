// Stand-in for the MailboxGUI API: what MailboxGUI tells its integrations.
package com.telvetor.mailboxgui.api;

import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;

public interface MailboxGUIApi {
    DiscordCompatibilityRequirements discordRequirements();
}
