/*
 * Marker interface that extends MailboxDiscordApi without adding any members of its own.
 */
package com.telvetor.mguidiscbridge.api;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

public interface DiscBridgeApi extends MailboxDiscordApi {
}
