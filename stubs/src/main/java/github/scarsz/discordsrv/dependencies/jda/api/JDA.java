// Stand-in for DiscordSRV's relocated JDA (net.dv8tion.jda.api.JDA).
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

/**
 * JDA has more Status values.
 */
public interface JDA {
    /** The connection state of the bot. */
    enum Status { INITIALIZING, CONNECTING_TO_WEBSOCKET, CONNECTED, DISCONNECTED, SHUTDOWN }

    Status getStatus();

    RestAction<User> retrieveUserById(String id);

    TextChannel getTextChannelById(String id);
}
