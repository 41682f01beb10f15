// Stand-in for DiscordSRV's relocated JDA: a channel messages can be sent to.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public interface MessageChannel extends ISnowflake {
    MessageAction sendMessage(CharSequence text);
}
