// Stand-in for the MailboxGUI API: the service a DiscBridge registers so MailboxGUI's commands reach it.
package com.telvetor.mailboxgui.api.service;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface MailboxDiscordApi {
    int integrationProtocol();

    void refreshNetworkState();

    Status getStatus();

    CompletionStage<Response> execute(Request request);

    List<String> complete(Request request);

    /** One `/mb settings discord ...` or `/mba discord ...` call as MailboxGUI hands it on. */
    record Request(UUID playerId, String name, boolean console, boolean admin, String locale, String commandLocale,
                   Set<String> permissions, List<String> arguments) {}

    /** The lines to show the sender. */
    record Response(List<String> lines, boolean successful) {}

    /** What the DiscBridge reports about itself. */
    record Status(boolean enabled, boolean playerCommandsAvailable, boolean connected, boolean linkingAvailable,
                  String version, String commandBackendId, int integrationProtocol) {
        public Status(boolean enabled, boolean playerCommandsAvailable, boolean connected, boolean linkingAvailable,
                      String version, String commandBackendId) {
            this(enabled, playerCommandsAvailable, connected, linkingAvailable, version, commandBackendId, 1);
        }
    }
}
