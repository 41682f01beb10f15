// Stand-in for DiscordSRV's relocated JDA: a guild text channel.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface TextChannel extends MessageChannel {
}
