/*
 * Sends text to a Discord user's DMs or to a text channel through the JDA connection DiscordSRV
 * already holds, and reports the outcome as a boolean to an optional callback. Both public sends
 * first get JDA from getJda, which gives null when the plugin's DiscordSRV hook is unavailable. A
 * null JDA or a blank id ends with false right away. The lines are joined into one
 * newline-separated message. Every outcome, whether synchronous or from a JDA queue callback, goes
 * through complete, which hands the result to the Bukkit main thread.
 */
package com.telvetor.mguidiscbridge.discord;

import com.telvetor.mguidiscbridge.MailboxGUIDiscBridgePlugin;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/**
 * Sends Discord messages through DiscordSRV only.
 */
public final class DiscordMessageService {

    /**
     * Supplies the DiscordSRV hook, the logger and the owner for tasks scheduled back onto the
     * main thread.
     */
    private final MailboxGUIDiscBridgePlugin plugin;

    /**
     * Creates a DiscordSRV message sender.
     *
     * @param plugin plugin instance
     */
    public DiscordMessageService(MailboxGUIDiscBridgePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends a DM through DiscordSRV's existing Discord gateway connection.
     *
     * @param discordUserId linked Discord user id
     * @param lines rendered Discord message lines
     * @param callback success callback running on the Bukkit main thread
     */
    public void sendDirectMessage(String discordUserId, List<String> lines, Consumer<Boolean> callback) {
        JDA jda = getJda();
        // Rejecting early means no request is queued; for example an id of "  " trims to empty and
        // reports false at once.
        if (jda == null || discordUserId == null || discordUserId.trim().isEmpty()) {
            complete(callback, false);
            return;
        }

        // Joined before queuing so the user-lookup lambda captures one finished string.
        String message = joinLines(lines);
        // A DM takes three queued steps in order: look up the user, open the private channel, then
        // send; each failure logs and reports false.
        jda.retrieveUserById(discordUserId).queue(
                user -> openPrivateChannelAndSend(user, message, callback),
                failure -> {
                    plugin.getLogger().warning("Failed to retrieve Discord user "
                            + discordUserId + ": " + failure.getMessage());
                    complete(callback, false);
                }
        );
    }

    /**
     * Sends a message to a text channel through DiscordSRV's existing Discord
     * gateway connection.
     *
     * @param channelId target Discord channel id
     * @param lines rendered Discord message lines
     * @param callback success callback running on the Bukkit main thread
     */
    public void sendChannelMessage(String channelId, List<String> lines, Consumer<Boolean> callback) {
        JDA jda = getJda();
        if (jda == null || channelId == null || channelId.trim().isEmpty()) {
            complete(callback, false);
            return;
        }

        // The channel is looked up in JDA's cache; null covers an id that is not a text channel
        // this bot can see.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Discord channel was not found for configured channel-id: " + channelId);
            complete(callback, false);
            return;
        }

        channel.sendMessage(joinLines(lines)).queue(
                success -> complete(callback, true),
                failure -> {
                    plugin.getLogger().warning("Failed to send Discord channel message: " + failure.getMessage());
                    complete(callback, false);
                }
        );
    }

    /**
     * The send is nested inside the open callback because the private channel exists only after
     * opening succeeds; each branch calls complete exactly once.
     */
    private void openPrivateChannelAndSend(User user, String message, Consumer<Boolean> callback) {
        user.openPrivateChannel().queue(
                privateChannel -> privateChannel.sendMessage(message).queue(
                        success -> complete(callback, true),
                        failure -> {
                            plugin.getLogger().warning("Failed to send Discord DM to "
                                    + user.getId() + ": " + failure.getMessage());
                            complete(callback, false);
                        }
                ),
                failure -> {
                    plugin.getLogger().warning("Failed to open Discord DM channel for "
                            + user.getId() + ": " + failure.getMessage());
                    complete(callback, false);
                }
        );
    }

    /**
     * Callers treat any null from here as "cannot send".
     */
    private JDA getJda() {
        if (!plugin.getDiscordSrvHook().isAvailable()) {
            return null;
        }

        return DiscordUtil.getJda();
    }

    /**
     * A null or empty list gives ""; ["a", "b"] gives "a\nb".
     */
    private String joinLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }

        return String.join("\n", lines);
    }

    /**
     * A null callback makes the send fire-and-forget. On the main thread the callback runs inline;
     * from JDA threads it is scheduled with runTask so callers can use the Bukkit API.
     */
    private void complete(Consumer<Boolean> callback, boolean success) {
        if (callback == null) {
            return;
        }

        if (Bukkit.isPrimaryThread()) {
            callback.accept(success);
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(success));
    }
}
