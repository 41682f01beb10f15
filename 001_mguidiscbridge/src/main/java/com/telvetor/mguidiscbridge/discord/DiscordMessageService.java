/*
 * Delivers rendered bridge lines to Discord, either as a direct message to one user or as a post
 * in a text channel, using a JDA instance fetched from a supplier on each call. Both send paths
 * first go through getJda, which yields null unless the plugin is enabled, the DiscordSRV hook
 * reports availability and JDA is connected; a null JDA, a blank target or a REST failure ends in
 * complete(false). The DM path chains three asynchronous REST steps: retrieve the user, open its
 * private channel, then send. Results reach the caller's callback through BridgeTasks.runSync, but
 * the DM path returns without calling it if the plugin is disabled mid-chain.
 */
package com.telvetor.mguidiscbridge.discord;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;
import com.telvetor.mguidiscbridge.util.BridgeTasks;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Sends bridge messages to Discord using the DiscordSRV-managed JDA instance.
 */
public final class DiscordMessageService {

    private final MailboxGUIDiscBridgePlugin plugin;
    /**
     * Queried on every send through getJda instead of holding a JDA reference; the package-private
     * constructor accepts any other supplier.
     */
    private final Supplier<JDA> runtime;

    public DiscordMessageService(MailboxGUIDiscBridgePlugin plugin) {
        this(plugin, DiscordUtil::getJda);
    }

    DiscordMessageService(MailboxGUIDiscBridgePlugin plugin, Supplier<JDA> runtime) {
        this.plugin = plugin;
        this.runtime = runtime;
    }

    /**
     * @param discordUserId Discord numeric snowflake.
     * @param lines         rendered bridge lines for a DM.
     * @param callback      invoked on the Bukkit main thread.
     */
    public void sendDirectMessage(String discordUserId, List<String> lines, Consumer<Boolean> callback) {
        // Passes a null nonce, so no nonce is set on the outgoing message.
        sendDirectMessage(discordUserId, lines, null, callback);
    }

    public void sendDirectMessage(
            String discordUserId,
            List<String> lines,
            String nonce,
            Consumer<Boolean> callback
    ) {
        JDA jda = getJda();
        // A null JDA covers a disabled plugin, unavailable DiscordSRV or a non-connected status; a
        // whitespace-only id such as "  " also fails here without any REST call.
        if (jda == null || discordUserId == null || discordUserId.trim().isEmpty()) {
            complete(callback, false);
            return;
        }

        // Joined before the asynchronous call so the continuation captures one string; a null or
        // empty list becomes "".
        String message = joinLines(lines);
        // queue returns at once; success continues in openPrivateChannelAndSend, and a failure is
        // logged and reported as false.
        jda.retrieveUserById(discordUserId)
                .queue(
                        user -> openPrivateChannelAndSend(user, message, nonce, callback),
                        failure -> {
                            plugin.getLogger().warning(
                                    "Failed to retrieve Discord user " + discordUserId + ": " + failure.getMessage()
                            );
                            complete(callback, false);
                        }
                );
    }

    public void sendChannelMessage(String channelId, List<String> lines, Consumer<Boolean> callback) {
        sendChannelMessage(channelId, lines, null, callback);
    }

    public void sendChannelMessage(
            String channelId,
            List<String> lines,
            String nonce,
            Consumer<Boolean> callback
    ) {
        JDA jda = getJda();
        if (jda == null || channelId == null || channelId.trim().isEmpty()) {
            complete(callback, false);
            return;
        }

        // A null result means this JDA knows no text channel with that id; it is logged and
        // reported as false without sending.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Discord channel was not found for configured channel-id: " + channelId);
            complete(callback, false);
            return;
        }

        // With isMentionEveryone true, only @everyone mentions are allowed to ping; otherwise the
        // empty list stops every mention type from pinging.
        MessageAction action = channel.sendMessage(joinLines(lines))
                .allowedMentions(plugin.getConfigManager().isMentionEveryone()
                        ? List.of(Message.MentionType.EVERYONE)
                        : List.of());
        // The nonce is attached only when given; the three-argument overloads always pass null.
        if (nonce != null) {
            action.nonce(nonce);
        }

        action.queue(
                success -> complete(callback, true),
                failure -> {
                    plugin.getLogger().warning("Failed to send Discord channel message: " + failure.getMessage());
                    complete(callback, false);
                }
        );
    }

    private void openPrivateChannelAndSend(
            User user,
            String message,
            String nonce,
            Consumer<Boolean> callback
    ) {
        // Re-checked because this runs after the asynchronous user lookup, by which time the
        // plugin may be disabled; the callback is then never called.
        if (!plugin.isEnabled()) {
            return;
        }

        user.openPrivateChannel().queue(
                privateChannel -> {
                    // Checked again once the DM channel has opened, for the same reason.
                    if (!plugin.isEnabled()) {
                        return;
                    }
                    // DMs always suppress mentions, whatever the channel-message setting is.
                    MessageAction action = privateChannel.sendMessage(message)
                            .allowedMentions(List.of());
                    if (nonce != null) {
                        action.nonce(nonce);
                    }
                    action.queue(
                                    success -> complete(callback, true),
                                    failure -> {
                                        plugin.getLogger().warning(
                                                "Failed to send Discord DM to "
                                                        + user.getId()
                                                        + ": "
                                                        + failure.getMessage()
                                        );
                                        complete(callback, false);
                                    }
                            );
                },
                failure -> {
                    plugin.getLogger().warning(
                            "Failed to open Discord DM channel for "
                                    + user.getId()
                                    + ": "
                                    + failure.getMessage()
                    );
                    complete(callback, false);
                }
        );
    }

    private JDA getJda() {
        // Returns before touching the supplier, so no JDA lookup happens while the plugin or
        // DiscordSRV is down.
        if (!plugin.isEnabled() || !plugin.getDiscordSrvHook().isAvailable()) {
            return null;
        }

        JDA jda = runtime.get();
        // Any status other than CONNECTED counts as unavailable.
        return jda == null || jda.getStatus() != JDA.Status.CONNECTED ? null : jda;
    }

    private String joinLines(List<String> lines) {
        // For example ["a", "b"] becomes "a\nb".
        return lines == null || lines.isEmpty() ? "" : String.join("\n", lines);
    }

    private void complete(Consumer<Boolean> callback, boolean success) {
        if (callback == null) {
            return;
        }
        // Handed to BridgeTasks.runSync instead of being called directly, so the callback does not
        // run on whichever thread completed the REST action.
        BridgeTasks.runSync(plugin, () -> callback.accept(success));
    }
}
