// Stand-in for DiscordSRV's relocated JDA: a direct message channel.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface PrivateChannel extends MessageChannel {
}
