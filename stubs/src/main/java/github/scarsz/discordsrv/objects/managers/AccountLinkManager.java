// Stand-in for DiscordSRV's account links: Discord id to Minecraft UUID, kept in the plugin's data folder.
package github.scarsz.discordsrv.objects.managers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public class AccountLinkManager {
    private final File file;
    private final Map<String, UUID> links = new LinkedHashMap<>();

    public AccountLinkManager(File file) {
        this.file = file;
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(file);
        for (String discordId : stored.getKeys(false)) links.put(discordId, UUID.fromString(stored.getString(discordId)));
    }

    public synchronized String getDiscordId(UUID uuid) {
        for (Map.Entry<String, UUID> link : links.entrySet()) {
            if (link.getValue().equals(uuid)) return link.getKey();
        }
        return null;
    }

    /**
     * Both cache variants just scan the in-memory map here, unlike DiscordSRV, where the cached
     * lookup avoids storage and the bypass lookup reads it.
     */
    public String getDiscordIdFromCache(UUID uuid) { return getDiscordId(uuid); }

    public String getDiscordIdBypassCache(UUID uuid) { return getDiscordId(uuid); }

    public synchronized Map<String, UUID> getLinkedAccounts() { return new LinkedHashMap<>(links); }

    public synchronized void link(String discordId, UUID uuid) throws IOException {
        links.values().remove(uuid);
        links.put(discordId, uuid);
        save();
    }

    public synchronized boolean unlink(UUID uuid) throws IOException {
        boolean removed = links.values().remove(uuid);
        save();
        return removed;
    }

    private void save() throws IOException {
        YamlConfiguration stored = new YamlConfiguration();
        links.forEach((discordId, uuid) -> stored.set(discordId, uuid.toString()));
        stored.save(file);
    }
}
