/*
 * Implements the Discord integration API by running this plugin's command on the server thread for
 * each request and returning the collected output as a future. Each execute creates an
 * IntegratedActor, tracks it until its result completes, and schedules an abort after 60 seconds.
 * close aborts every actor still outstanding.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;
import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.api.DiscBridgeApi;
import com.telvetor.mguidiscbridge.discord.DiscordSrvHook;
import com.telvetor.mguidiscbridge.edition.DiscordRequirementsCheck;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

public final class LocalDiscordApi implements DiscBridgeApi {

    private final MailboxGUIDiscBridgePlugin plugin;
    private final MbDiscordCommand command;
    /**
     * Actors whose results are still open. Each is removed when its future completes.
     */
    private final Set<IntegratedActor> active = ConcurrentHashMap.newKeySet();

    public LocalDiscordApi(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
        command = new MbDiscordCommand(plugin);
    }

    @Override
    public int integrationProtocol() {
        return DiscordRequirementsCheck.INTEGRATION_PROTOCOL;
    }

    @Override
    public void refreshNetworkState() {
        if (plugin.isEnabled()) plugin.refreshNetworkStateFromMailboxGui();
    }

    @Override
    public MailboxDiscordApi.Status getStatus() {
        DiscordSrvHook hook = plugin.getDiscordSrvHook();
        // The connected and linking flags are false when no DiscordSRV hook exists.
        return new MailboxDiscordApi.Status(plugin.isEnabled(), plugin.getConfigManager().isPlayerCommandsAvailable(),
                hook != null && hook.isConnected(), hook != null && hook.isLinkingAvailable(),
                plugin.getDescription().getVersion(), plugin.getEditionFeatures().getCommandBackendId(), integrationProtocol());
    }

    @Override
    public CompletionStage<MailboxDiscordApi.Response> execute(MailboxDiscordApi.Request request) {
        // A disabled plugin answers at once with an empty, unsuccessful response.
        if (!plugin.isEnabled())
            return CompletableFuture.completedFuture(new MailboxDiscordApi.Response(List.of(), false));
        IntegratedActor actor = new IntegratedActor(request);
        active.add(actor);
        actor.result().whenComplete((ignored, error) -> active.remove(actor));
        // After 60 seconds, any unfinished actor is aborted with whatever it has collected, which
        // also ends responses held open by captured tasks that never run.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(() -> {
            if (!actor.result().isDone()) actor.abort();
        });
        // The task checks enablement again because it may run later from the scheduler. Exceptions
        // only mark failure, and finish always balances the initial pending count.
        Runnable task = () -> {
            try {
                if (!plugin.isEnabled()) {
                    actor.abort();
                    return;
                }
                actor.withContext(() -> command.executeIntegrated(actor.sender(), request));
            } catch (RuntimeException ignored) {
                actor.fail();
            } finally {
                actor.finish();
            }
        };
        try {
            // On the main thread the task runs inline, and otherwise it is scheduled there. If
            // scheduling throws, the actor is aborted so the future still completes.
            if (Bukkit.isPrimaryThread()) task.run();
            else Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException disabled) {
            actor.abort();
        }
        return actor.result();
    }

    @Override
    public List<String> complete(MailboxDiscordApi.Request request) {
        // Completion runs synchronously, and only on the main thread; any other thread gets an
        // empty list.
        if (!plugin.isEnabled() || !Bukkit.isPrimaryThread()) return List.of();
        return command.completeIntegrated(new IntegratedActor(request).sender(), request);
    }

    public void close() {
        active.forEach(IntegratedActor::abort);
        active.clear();
    }
}
