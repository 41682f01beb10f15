/*
 * Answers MailboxGUI's admin update and help commands and tab completion, but only while the
 * DiscBridge plugin is disabled. It uses an update manager bound to the requesting MailboxGUI
 * plugin. Each execute call wraps the request in an IntegratedActor, registers it in a shared set,
 * arms a 60-second abort timer and runs handle inside the actor's context. When the actor's result
 * completes, the actor is removed from the set. The open flag reaches the update manager through a
 * supplier, so close() stops new requests, lets the manager see the closed state and aborts every
 * request still in flight.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.edition.DiscordRequirementsCheck;
import com.telvetor.mguidiscbridge.update.DiscBridgeUpdateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.Plugin;

/**
 * Serves MailboxGUI's admin update commands while DiscBridge itself is disabled, so a broken or incompatible
 * install can still be updated. Runs its own update manager on the MailboxGUI plugin that asked for it.
 */
public final class UpdateRecoveryApi implements MailboxDiscordApi {
    private final MailboxGUIDiscBridgePlugin plugin;
    private final Plugin owner;
    private final DiscBridgeUpdateManager updates;
    /**
     * Requests still running; close() aborts them, and each one removes itself once its result
     * completes.
     */
    private final Set<IntegratedActor> active = ConcurrentHashMap.newKeySet();
    /**
     * Read here and through the update manager's supplier; volatile so a close is seen by readers
     * on other threads.
     */
    private volatile boolean open = true;

    public UpdateRecoveryApi(MailboxGUIDiscBridgePlugin plugin, Plugin owner) {
        this.plugin = plugin;
        this.owner = owner;
        updates = new DiscBridgeUpdateManager(plugin, owner, () -> open);
    }

    /**
     * Stops matching as soon as close() runs, even for the same owner.
     */
    public boolean isOwnedBy(Plugin candidate) {
        return open && owner == candidate;
    }

    @Override
    public int integrationProtocol() {
        return DiscordRequirementsCheck.INTEGRATION_PROTOCOL;
    }

    @Override
    public void refreshNetworkState() {
    }

    /**
     * All four flags are false here; only the plugin version, the edition's command backend id and
     * the protocol carry data.
     */
    @Override
    public MailboxDiscordApi.Status getStatus() {
        return new MailboxDiscordApi.Status(false, false, false, false, plugin.getDescription().getVersion(),
                plugin.getEditionFeatures().getCommandBackendId(), integrationProtocol());
    }

    @Override
    public CompletionStage<MailboxDiscordApi.Response> execute(MailboxDiscordApi.Request request) {
        IntegratedActor actor = new IntegratedActor(request);
        // A request is refused when this API is closed, when DiscBridge is enabled, when it does
        // not come from an admin, or when it arrives off the server's main thread; the aborted
        // actor's result is still returned.
        if (!open || plugin.isEnabled() || !request.admin() || !Bukkit.isPrimaryThread()) {
            actor.abort();
            return actor.result();
        }
        active.add(actor);
        // Registered before the timer and the handler, so every way the result completes, the
        // timeout included, clears the entry.
        actor.result().whenComplete((ignored, error) -> active.remove(actor));
        // A request whose result is still not done 60 seconds later is aborted.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(() -> {
            if (!actor.result().isDone()) actor.abort();
        });
        try {
            actor.withContext(() -> handle(actor.sender(), request));
        } catch (RuntimeException failure) {
            actor.fail();
        } finally {
            actor.finish();
        }
        return actor.result();
    }

    private boolean handle(CommandSender sender, MailboxDiscordApi.Request request) {
        try {
            // A config.yml changed on disk rebuilds the context; an update prepared under the old one is dropped.
            if (plugin.refreshUpdateRecoveryContext()) updates.invalidatePendingUpdate();
        } catch (IOException | InvalidConfigurationException exception) {
            // Turning the read failure into a RuntimeException lets execute report the request as
            // failed.
            throw new IllegalStateException(exception);
        }
        String[] arguments = plugin.getLanguageManager().normalizeCommandArguments(
                sender, request.arguments().toArray(String[]::new));
        // No arguments means help; e.g. ["Update", "CONFIRM"] gives subCommand "update", and the
        // branch below then calls confirmUpdate.
        String subCommand = arguments.length == 0 ? "help" : arguments[0].toLowerCase(Locale.ROOT);
        // The base admin permission gates every sub-command, help included.
        if (!sender.hasPermission("mailboxguidiscbridge.admin")) {
            plugin.getLanguageManager().send(sender, "general.no-permission");
        } else if (subCommand.equals("help")) {
            // The second argument is the help page, defaulting to "1".
            plugin.getLanguageManager().sendIntegratedHelp(sender, true, arguments.length > 1 ? arguments[1] : "1");
            plugin.getEditionFeatures().sendRecoveryHelp(sender);
        } else if (subCommand.equals("updatecheck")) {
            // Either permission allows a check, so update rights also grant checking.
            if (sender.hasPermission("mailboxguidiscbridge.admin.updatecheck")
                    || sender.hasPermission("mailboxguidiscbridge.admin.update")) updates.checkManually(sender);
            else plugin.getLanguageManager().send(sender, "general.no-permission");
        } else if (subCommand.equals("update")) {
            if (!sender.hasPermission("mailboxguidiscbridge.admin.update")) {
                plugin.getLanguageManager().send(sender, "general.no-permission");
            } else if (arguments.length >= 2 && arguments[1].equalsIgnoreCase("confirm")) {
                updates.confirmUpdate(sender);
            } else {
                updates.prepareUpdate(sender);
            }
        } else if (plugin.getEditionFeatures().allowsRecoveryCommand(sender, arguments)) {
            plugin.getEditionFeatures().handleRecoveryCommand(sender, arguments);
        } else {
            plugin.getLanguageManager().send(sender, "general.unknown-command");
        }
        return true;
    }

    @Override
    public List<String> complete(MailboxDiscordApi.Request request) {
        // Same gate as execute, but a refused completion is just an empty list.
        if (!open || plugin.isEnabled() || !request.admin() || !Bukkit.isPrimaryThread()) return List.of();
        CommandSender sender = new IntegratedActor(request).sender();
        // No arguments counts as one empty word, so the first-level choices are offered.
        String[] arguments = request.arguments().isEmpty() ? new String[] {""} : request.arguments().toArray(String[]::new);
        List<String> options = new ArrayList<>();
        if (arguments.length == 1) {
            options.addAll(List.of("help", "updatecheck", "update"));
            options.addAll(plugin.getEditionFeatures().getRecoveryCommands(sender));
        } else if (arguments.length == 2 && arguments[0].equalsIgnoreCase("update")) {
            options.add("confirm");
        }
        return plugin.getLanguageManager().commandSuggestions(sender, options, arguments);
    }

    /**
     * Order matters: open becomes false first, so isOwnedBy, execute, complete and the manager's
     * supplier see the closed state before pending requests are aborted.
     */
    public void close() {
        open = false;
        active.forEach(IntegratedActor::abort);
        active.clear();
    }
}
