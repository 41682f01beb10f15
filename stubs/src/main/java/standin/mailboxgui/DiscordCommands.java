// Stand-in for MailboxGUI's Discord integration commands: `/mb settings discord <args>` (a player) and
// `/mba discord <args>` (an op or the console) build a MailboxDiscordApi.Request and hand it to the registered
// MailboxDiscordApi service, printing the response lines; with no service but a disabled DiscBridge, `/mba discord`
// goes to the DiscBridge's update recovery API, as MailboxGUI does. Tab completion goes through complete().
package standin.mailboxgui;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.StandInServer;

public final class DiscordCommands implements CommandExecutor, TabCompleter {
    private final JavaPlugin mailboxGui;

    public DiscordCommands(JavaPlugin mailboxGui) { this.mailboxGui = mailboxGui; }

    /** The arguments after `settings discord` or `discord`, or null when the command is not the Discord one. */
    private static String[] discordArguments(Command command, String[] args) {
        boolean admin = command.getName().equals("mba");
        int skip = admin ? 1 : 2;
        if (args.length < skip || !args[skip - 1].equalsIgnoreCase("discord") || (!admin && !args[0].equalsIgnoreCase("settings"))) return null;
        return Arrays.copyOfRange(args, skip, args.length);
    }

    private MailboxDiscordApi.Request request(CommandSender sender, boolean admin, String[] arguments) {
        FileConfiguration config = mailboxGui.getConfig();
        Player player = sender instanceof Player online ? online : null;
        String locale = player != null && config.getBoolean("locale.auto-detect-player-locale", true)
                ? player.getLocale() : config.getString("locale.default", "en");
        String commandLocale = player != null && config.getBoolean("locale.command-syntax.auto-detect-player-locale", true)
                ? player.getLocale() : config.getString("locale.command-syntax.default", "en");
        Set<String> permissions = new LinkedHashSet<>();
        for (String node : ((StandInServer) Bukkit.getServer()).getPluginManager().permissionNodes()) {
            if (node.startsWith("mailboxguidiscbridge.") && sender.hasPermission(node)) permissions.add(node);
        }
        return new MailboxDiscordApi.Request(player == null ? null : player.getUniqueId(), sender.getName(), player == null,
                admin, locale, commandLocale, permissions, List.of(arguments));
    }

    private MailboxDiscordApi service(boolean admin) {
        MailboxDiscordApi service = Bukkit.getServicesManager().load(MailboxDiscordApi.class);
        Plugin bridge = Bukkit.getPluginManager().getPlugin("MailboxGUI-DiscBridge");
        if (service != null || !admin || bridge == null || bridge.isEnabled()) return service;
        try {
            return (MailboxDiscordApi) bridge.getClass().getMethod("getUpdateRecoveryApi", Plugin.class).invoke(bridge, mailboxGui);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            return null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String[] arguments = discordArguments(command, args);
        if (arguments == null) return false;
        boolean admin = command.getName().equals("mba");
        if (admin ? !sender.isOp() : !(sender instanceof Player)) {
            sender.sendMessage(admin ? "You do not have permission." : "Only players can use /mb settings.");
            return true;
        }
        MailboxDiscordApi service = service(admin);
        if (service == null) {
            sender.sendMessage("MailboxGUI-DiscBridge is not available.");
            return true;
        }
        service.execute(request(sender, admin, arguments)).thenAccept(response -> Bukkit.getScheduler().runTask(mailboxGui, () -> {
            response.lines().forEach(sender::sendMessage);
            if (response.lines().isEmpty() && !response.successful()) sender.sendMessage("MailboxGUI-DiscBridge could not run that command.");
        }));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String[] arguments = discordArguments(command, args);
        boolean admin = command.getName().equals("mba");
        MailboxDiscordApi service = arguments == null ? null : service(admin);
        if (service == null) return args.length == 1 ? List.of(admin ? "discord" : "settings") : List.of("discord");
        return service.complete(request(sender, admin, arguments));
    }
}
