// Stand-in for Discord itself, behind DiscordSRV's JDA: no network. A DM or channel post is printed as
// "[Discord DM <user-id>] <text>" or "[Discord #<channel-id>] <text>". A user exists when some player is linked to
// its id; any id of digits is a text channel. Answers come on a JDA thread, as real JDA's do.
package standin.discord;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.PrivateChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class StandInDiscord implements JDA {
    private final AccountLinkManager links;
    private final Consumer<String> output;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread jdaThread = new Thread(runnable, "JDA stand-in");
        jdaThread.setDaemon(true);
        return jdaThread;
    });

    public StandInDiscord(AccountLinkManager links, Consumer<String> output) {
        this.links = links;
        this.output = output;
    }

    private volatile Status status = Status.CONNECTED;

    @Override
    public Status getStatus() { return status; }

    /** The bot's connection state, set by the console lines `discord connect` and `discord disconnect`. */
    public void setStatus(Status value) { status = value; }

    @Override
    public RestAction<User> retrieveUserById(String id) {
        return new Action<>(() -> {
            // Real JDA fails with an ErrorResponseException for code 10013; here the failure is an
            // IllegalStateException with that text.
            if (!links.getLinkedAccounts().containsKey(id)) throw new IllegalStateException("10013: Unknown User");
            return (User) new DiscordUser(id);
        });
    }

    @Override
    public TextChannel getTextChannelById(String id) {
        // Real JDA throws NumberFormatException for a non-numeric id; here that gives null.
        return id != null && id.matches("\\d+") ? new Channel("#" + id) : null;
    }

    public void shutdown() { thread.shutdown(); }

    private class Action<T> implements RestAction<T> {
        private final Supplier<T> call;

        Action(Supplier<T> call) { this.call = call; }

        @Override
        public void queue(Consumer<? super T> success, Consumer<? super Throwable> failure) {
            thread.execute(() -> {
                T value;
                try {
                    value = call.get();
                } catch (RuntimeException exception) {
                    // Given no failure callback, real JDA logs the error; here it is dropped.
                    if (failure != null) failure.accept(exception);
                    return;
                }
                if (success != null) success.accept(value);
            });
        }
    }

    private final class Send extends Action<Message> implements MessageAction {
        Send(Supplier<Message> call) { super(call); }

        /**
         * Ignored here; real JDA applies the allowed mentions.
         */
        @Override
        public MessageAction allowedMentions(Collection<Message.MentionType> allowed) { return this; }

        @Override
        public MessageAction nonce(String nonce) { return this; }
    }

    private final class DiscordUser implements User {
        private final String id;

        DiscordUser(String id) { this.id = id; }

        @Override
        public String getId() { return id; }

        @Override
        public RestAction<PrivateChannel> openPrivateChannel() {
            return new Action<>(() -> new Channel("DM " + id));
        }
    }

    private class Channel implements TextChannel, PrivateChannel {
        private final String label;

        Channel(String label) { this.label = label; }

        /**
         * For a DM this is the user's id; a real private channel has its own id.
         */
        @Override
        public String getId() { return label.replaceAll("\\D", ""); }

        @Override
        public MessageAction sendMessage(CharSequence text) {
            String content = text.toString();
            if (content.isBlank()) throw new IllegalArgumentException("Provided text for message may not be empty");
            if (content.length() > 2000) throw new IllegalArgumentException("Provided text for message must be less than 2000 characters in length");
            return new Send(() -> {
                for (String line : content.split("\n", -1)) output.accept("[Discord " + label + "] " + line);
                return new Message() {};
            });
        }
    }
}
