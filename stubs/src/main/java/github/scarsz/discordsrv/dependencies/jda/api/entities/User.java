// Stand-in for DiscordSRV's relocated JDA: a Discord user.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

public interface User extends ISnowflake {
    RestAction<PrivateChannel> openPrivateChannel();
}
