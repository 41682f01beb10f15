// Stand-in for DiscordSRV's relocated JDA: anything with a Discord id.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public interface ISnowflake {
    String getId();
}
