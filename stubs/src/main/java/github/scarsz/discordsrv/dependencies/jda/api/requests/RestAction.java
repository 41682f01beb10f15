// Stand-in for DiscordSRV's relocated JDA: a request answered later, on a JDA thread.
package github.scarsz.discordsrv.dependencies.jda.api.requests;

import java.util.function.Consumer;

public interface RestAction<T> {
    void queue(Consumer<? super T> success, Consumer<? super Throwable> failure);
}
