// Stand-in for DiscordSRV (github.scarsz.discordsrv.util.DiscordUtil).
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;

public final class DiscordUtil {
    private DiscordUtil() {}

    public static JDA getJda() {
        return DiscordSRV.getPlugin() == null ? null : DiscordSRV.getPlugin().getJda();
    }
}
