// Stand-in for the DiscordSRV plugin: account links (console `discord link <player> <discord-id>` and
// `discord unlink <player>`, kept in plugins/DiscordSRV/linkedaccounts.yml), a JDA whose Discord is printed, and
// `discord disconnect` / `discord connect` to set the bot's connection status.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.discord.StandInDiscord;
import standin.server.StandInServer;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private AccountLinkManager accountLinkManager;
    private StandInDiscord jda;

    public static DiscordSRV getPlugin() { return plugin; }

    public static PluginDescriptionFile description() throws PluginDescriptionFile.InvalidDescriptionException {
        return new PluginDescriptionFile(new StringReader("""
                name: DiscordSRV
                version: 1.29.0
                main: github.scarsz.discordsrv.DiscordSRV
                commands:
                  discord:
                    usage: "/discord link <player> <discord-id> | /discord unlink <player> | /discord connect | /discord disconnect"
                """));
    }

    @Override
    public void onEnable() {
        plugin = this;
        accountLinkManager = new AccountLinkManager(new File(getDataFolder(), "linkedaccounts.yml"));
        jda = new StandInDiscord(accountLinkManager, ((StandInServer) getServer())::print);
        getCommand("discord").setExecutor(this::onDiscordCommand);
    }

    @Override
    public void onDisable() {
        jda.shutdown();
    }

    public AccountLinkManager getAccountLinkManager() { return accountLinkManager; }

    public JDA getJda() { return jda; }

    private boolean onDiscordCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].matches("(?i)connect|disconnect")) {
            jda.setStatus(args[0].equalsIgnoreCase("connect") ? JDA.Status.CONNECTED : JDA.Status.DISCONNECTED);
            sender.sendMessage("Discord bot status: " + jda.getStatus());
            return true;
        }
        boolean link = args.length == 3 && args[0].equalsIgnoreCase("link") && args[2].matches("\\d+");
        if (!link && !(args.length == 2 && args[0].equalsIgnoreCase("unlink"))) return false;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
        try {
            if (link) {
                accountLinkManager.link(args[2], uuid);
                sender.sendMessage("Linked " + args[1] + " to Discord user " + args[2] + ".");
            } else {
                sender.sendMessage(accountLinkManager.unlink(uuid) ? "Unlinked " + args[1] + "." : args[1] + " was not linked.");
            }
        } catch (IOException exception) {
            sender.sendMessage("Could not save account links: " + exception.getMessage());
        }
        return true;
    }
}
