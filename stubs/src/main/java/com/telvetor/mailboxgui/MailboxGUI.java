// Stand-in for the MailboxGUI plugin (version 6.1.0): its config (written with defaults on first start), the
// edition and network helpers DiscBridge reads by reflection, the API provider, the console commands `mail` and
// `massmail`, which fire the delivery events as MailboxGUI does when mail is delivered, and `mb`/`mba` (DiscordCommands).
package com.telvetor.mailboxgui;

import com.telvetor.mailboxgui.api.MailboxGUIApiProvider;
import com.telvetor.mailboxgui.api.event.MailboxMailDeliveredEvent;
import com.telvetor.mailboxgui.api.event.MailboxMassMailDeliveredEvent;
import com.telvetor.mailboxgui.api.model.DiscordCompatibilityRequirements;
import com.telvetor.mailboxgui.api.type.MailDeliveryOrigin;
import com.telvetor.mailboxgui.api.type.MailDeliveryType;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.mailboxgui.DiscordCommands;
import standin.mailboxgui.NetworkPublisher;
import standin.server.StandInServer;

public class MailboxGUI extends JavaPlugin {
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("edition", "FREE");
        DEFAULTS.put("locale.default", "en");
        DEFAULTS.put("locale.auto-detect-player-locale", true);
        DEFAULTS.put("locale.command-syntax.default", "en");
        DEFAULTS.put("locale.command-syntax.auto-detect-player-locale", true);
        DEFAULTS.put("network.enabled", false);
        DEFAULTS.put("network.server-id", "server1");
        DEFAULTS.put("network.server-display-name", "Server 1");
        DEFAULTS.put("network.redis.host", "127.0.0.1");
        DEFAULTS.put("network.redis.port", 6379);
        DEFAULTS.put("network.redis.password", "");
        DEFAULTS.put("network.redis.database", 0);
        DEFAULTS.put("network.redis.use-ssl", false);
        DEFAULTS.put("network.redis.channel", "mailboxgui:network");
        DEFAULTS.put("network.redis.timeout-millis", 5000);
        DEFAULTS.put("network.redis.reconnect-delay-seconds", 5);
        DEFAULTS.put("discbridge.minimum-version", "1.1.0");
        DEFAULTS.put("discbridge.minimum-protocol", 1);
        DEFAULTS.put("discbridge.maximum-protocol", 1);
    }

    /** MailboxGUI's editions. */
    public enum Edition { FREE, PREMIUM }

    public static PluginDescriptionFile description() throws PluginDescriptionFile.InvalidDescriptionException {
        return new PluginDescriptionFile(new StringReader("""
                name: MailboxGUI
                version: 6.1.0
                main: com.telvetor.mailboxgui.MailboxGUI
                commands:
                  mail:
                    usage: "mail <sender> <recipient> <TYPE> [cod=<price>] [money=<amount>] [expires=<minutes>] [origin=<ORIGIN>] [message <text...>]"
                  massmail:
                    usage: "massmail <sender> <TYPE> <player,player,...> [cod=<price>] [money=<amount>] [expires=<minutes>] [origin=<ORIGIN>] [message <text...>]"
                  mb:
                    usage: "/mb settings discord <args>"
                  mba:
                    usage: "/mba discord <args>"
                """));
    }

    @Override
    public void onEnable() {
        FileConfiguration config = getConfig();
        boolean changed = false;
        for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
            if (!config.contains(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) saveConfig();
        MailboxGUIApiProvider.set(() -> new DiscordCompatibilityRequirements(
                getConfig().getString("discbridge.minimum-version", "1.1.0"),
                getConfig().getInt("discbridge.minimum-protocol", 1),
                getConfig().getInt("discbridge.maximum-protocol", 1)));
        getCommand("mail").setExecutor(this::onDeliveryCommand);
        getCommand("massmail").setExecutor(this::onDeliveryCommand);
        DiscordCommands discord = new DiscordCommands(this);
        for (String name : List.of("mb", "mba")) {
            getCommand(name).setExecutor(discord);
            getCommand(name).setTabCompleter(discord);
        }
    }

    @Override
    public void onDisable() {
        MailboxGUIApiProvider.set(null);
    }

    public NetworkBridge getNetworkBridge() { return new NetworkBridge(); }

    public NetworkSettings getNetworkSettings() { return new NetworkSettings(); }

    public NetworkPlayerIndexManager getNetworkPlayerIndexManager() { return new NetworkPlayerIndexManager(); }

    /** The edition and network capability. */
    public final class NetworkBridge {
        public Edition getEdition() {
            return Edition.valueOf(getConfig().getString("edition", "FREE").trim().toUpperCase(Locale.ROOT));
        }

        public Boolean isPremiumEdition() { return getEdition() == Edition.PREMIUM; }

        public Boolean isEnabled() { return getConfig().getBoolean("network.enabled", false); }
    }

    /** The network settings of config.yml. */
    public final class NetworkSettings {
        public Boolean isEnabled() { return getConfig().getBoolean("network.enabled", false); }

        public String getServerId() { return getConfig().getString("network.server-id", "server1"); }

        public String getServerDisplayName() { return getConfig().getString("network.server-display-name", "Server 1"); }

        public String getRedisHost() { return getConfig().getString("network.redis.host", "127.0.0.1"); }

        public Integer getRedisPort() { return getConfig().getInt("network.redis.port", 6379); }

        public String getRedisPassword() { return getConfig().getString("network.redis.password", ""); }

        public Integer getRedisDatabase() { return getConfig().getInt("network.redis.database", 0); }

        public Boolean isRedisUseSsl() { return getConfig().getBoolean("network.redis.use-ssl", false); }

        public String getRedisNetworkChannel() { return getConfig().getString("network.redis.channel", "mailboxgui:network"); }

        public Integer getRedisTimeoutMillis() { return getConfig().getInt("network.redis.timeout-millis", 5000); }

        public Integer getRedisReconnectDelaySeconds() { return getConfig().getInt("network.redis.reconnect-delay-seconds", 5); }
    }

    /** Which players are online on the network; here, on this server. */
    public static final class NetworkPlayerIndexManager {
        public Boolean isPlayerOnline(UUID uuid) { return Bukkit.getPlayer(uuid) != null; }
    }

    /** In network mode, a delivery also goes out on the Redis channel as one flat JSON object. */
    private void publish(CommandSender sender, String event, String eventId, MailDeliveryOrigin origin, MailDeliveryType type,
                         Double cod, Double money, Map<String, String> more) {
        if (!getConfig().getBoolean("network.enabled", false)) return;
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("event", event);
        fields.put("eventId", eventId);
        fields.put("origin", origin.name());
        fields.put("deliveryType", type.name());
        fields.putAll(more);
        fields.put("codPrice", cod == null ? "" : String.valueOf(cod));
        fields.put("codPriceText", MailboxMassMailDeliveredEvent.formatPrice(cod));
        fields.put("moneyAmount", money == null ? "" : String.valueOf(money));
        try {
            long subscribers = NetworkPublisher.publish(getConfig().getConfigurationSection("network.redis"), fields);
            sender.sendMessage("Published " + event + " on the MailboxGUI network (" + subscribers + " subscriber(s)).");
        } catch (IOException exception) {
            getLogger().warning("Could not publish " + event + " on the MailboxGUI network: " + exception.getMessage());
        }
    }

    private boolean onDeliveryCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean mass = command.getName().equals("massmail");
        if (args.length < 3) return false;
        MailDeliveryType type;
        try {
            type = MailDeliveryType.valueOf(args[mass ? 1 : 2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            sender.sendMessage("Unknown mail type " + args[mass ? 1 : 2] + "; one of " + Arrays.toString(MailDeliveryType.values()));
            return true;
        }
        UUID senderUuid = null;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (args[0].equalsIgnoreCase(player.getName())) senderUuid = player.getUniqueId();
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("message")) {
                options.put("message", String.join(" ", Arrays.copyOfRange(args, i + 1, args.length)));
                break;
            }
            String[] option = args[i].split("=", 2);
            if (option.length != 2) return false;
            options.put(option[0].toLowerCase(Locale.ROOT), option[1]);
        }
        try {
            MailDeliveryOrigin origin = options.containsKey("origin")
                    ? MailDeliveryOrigin.valueOf(options.get("origin").toUpperCase(Locale.ROOT))
                    : senderUuid != null ? MailDeliveryOrigin.PLAYER : MailDeliveryOrigin.ADMIN;
            Double cod = options.containsKey("cod") ? Double.valueOf(options.get("cod")) : null;
            Double money = options.containsKey("money") ? Double.valueOf(options.get("money")) : null;
            long expires = options.containsKey("expires")
                    ? System.currentTimeMillis() + Long.parseLong(options.get("expires")) * 60_000L : 0L;
            String[] recipients = mass ? args[2].split(",") : new String[] {args[1]};
            Map<UUID, String> mailIds = new LinkedHashMap<>();
            for (String recipient : recipients) {
                UUID recipientUuid = StandInServer.offlineUuid(recipient);
                String mailId = UUID.randomUUID().toString();
                MailboxMailDeliveredEvent event = new MailboxMailDeliveredEvent(UUID.randomUUID().toString(), mailId, origin,
                        type, recipientUuid, recipient, senderUuid, args[0], cod, money, options.get("message"), expires, mass);
                Bukkit.getPluginManager().callEvent(event);
                publish(sender, event.getEventName(), event.getEventId(), origin, type, cod, money, Map.of(
                        "recipientUuid", recipientUuid.toString(), "recipientName", recipient,
                        "senderUuid", senderUuid == null ? "" : senderUuid.toString(), "senderName", args[0],
                        "partOfMassDelivery", String.valueOf(mass)));
                mailIds.put(recipientUuid, mailId);
                sender.sendMessage("Delivered " + type + " from " + args[0] + " to " + recipient + " (event " + event.getEventId() + ").");
            }
            if (mass) {
                MailboxMassMailDeliveredEvent event = new MailboxMassMailDeliveredEvent(UUID.randomUUID().toString(), origin, type,
                        args[0], mailIds, cod, money, options.get("message"), expires);
                Bukkit.getPluginManager().callEvent(event);
                publish(sender, event.getEventName(), event.getEventId(), origin, type, cod, money, Map.of("senderName", args[0],
                        "recipientUuids", String.join(",", mailIds.keySet().stream().map(UUID::toString).toList())));
                sender.sendMessage("Mass delivery of " + type + " to " + mailIds.size() + " player(s) done (event " + event.getEventId() + ").");
            }
        } catch (IllegalArgumentException exception) {
            sender.sendMessage("Bad option: " + exception.getMessage());
        }
        return true;
    }
}
