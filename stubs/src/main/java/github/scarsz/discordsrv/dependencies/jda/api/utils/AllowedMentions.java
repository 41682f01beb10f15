// Stand-in for DiscordSRV's relocated JDA: an action whose pings can be limited.
package github.scarsz.discordsrv.dependencies.jda.api.utils;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;

import java.util.Collection;

public interface AllowedMentions<R> {
    R allowedMentions(Collection<Message.MentionType> allowed);
}
