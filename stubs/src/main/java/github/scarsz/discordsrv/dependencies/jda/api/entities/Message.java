// Stand-in for DiscordSRV's relocated JDA: a sent message.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface Message {
    /** Which mentions in a message may ping. */
    enum MentionType { USER, ROLE, CHANNEL, EMOTE, HERE, EVERYONE }
}
