/*
 * Runs a command on behalf of a remote request. It hands the command a proxy CommandSender that
 * answers identity and permission queries from the request and collects each message sent to it. A
 * pending counter starts at one for the main run, and capture adds one for each deferred task
 * created while this actor is the thread's current context. The result future completes with the
 * collected lines and a success flag only when that counter reaches zero. A thread-local marks the
 * active actor inside withContext, so code running under it can look up the sender.
 */
package com.telvetor.mguidiscbridge.command;

import com.telvetor.mailboxgui.api.service.MailboxDiscordApi;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

public final class IntegratedActor {
    /**
     * Actor whose context is active on this thread. It is set only for the duration of
     * withContext.
     */
    private static final ThreadLocal<IntegratedActor> CURRENT = new ThreadLocal<>();

    private final MailboxDiscordApi.Request request;
    private final CommandSender sender;
    private final List<String> lines = new ArrayList<>();
    private final CompletableFuture<MailboxDiscordApi.Response> result = new CompletableFuture<>();
    /**
     * The initial execution accounts for 1 and must call finish once. Each capture adds one more.
     */
    private int pending = 1;
    private boolean successful = true;
    /**
     * Running total of UTF-8 bytes in the collected lines, capped at 24000.
     */
    private int characters;

    public IntegratedActor(MailboxDiscordApi.Request request) {
        this.request = request;
        // The proxy implements Player or ConsoleCommandSender, depending on the request, plus
        // Identity so callers can reach the request and fail. Any method not listed below throws
        // UnsupportedOperationException.
        sender = (CommandSender) Proxy.newProxyInstance(
                Identity.class.getClassLoader(),
                new Class<?>[]{request.console() ? ConsoleCommandSender.class : Player.class, Identity.class},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "request" -> request;
                    case "getName" -> request.name();
                    case "getUniqueId" -> request.playerId();
                    case "getLocale" -> request.locale();
                    case "isOnline" -> true;
                    case "isOp" -> false;
                    case "hasPermission", "isPermissionSet" -> {
                        Object permission = arguments[0];
                        // Accepts either a Permission object or a plain node string.
                        String node = permission instanceof Permission value ? value.getName() : (String) arguments[0];
                        yield permitted(request, node);
                    }
                    // The text is taken from the last argument, so overloads with a leading sender
                    // UUID still capture the message.
                    case "sendMessage" -> { append(arguments[arguments.length - 1]); yield null; }
                    case "fail" -> { fail(); yield null; }
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == arguments[0];
                    case "toString" -> "DiscBridgeActor[" + request.name() + "]";
                    default -> throw new UnsupportedOperationException(
                            "Remote actor cannot use " + method.getName());
                }
        );
    }

    public CommandSender sender() {
        return sender;
    }

    /**
     * Grants a node that the request lists exactly. Admin requests are granted more: the bare
     * admin node when any admin.* sub-node is listed, any admin sub-node when the admin.* wildcard
     * is listed, and networkstatus or networksupport when admin.network is listed. Non-admin
     * requests get only exact matches.
     */
    static boolean permitted(MailboxDiscordApi.Request request, String node) {
        if (request.permissions().contains(node)) return true;
        if (node.equals("mailboxguidiscbridge.admin")
                && request.admin() && request.permissions().stream()
                .anyMatch(value -> value.startsWith("mailboxguidiscbridge.admin."))) return true;
        return request.admin() && node.startsWith("mailboxguidiscbridge.admin.")
                && (request.permissions().contains("mailboxguidiscbridge.admin.*")
                || List.of("mailboxguidiscbridge.admin.networkstatus",
                "mailboxguidiscbridge.admin.networksupport").contains(node)
                && request.permissions().contains("mailboxguidiscbridge.admin.network"));
    }

    /**
     * Returns this thread's current sender only when it belongs to the given player id, and null
     * otherwise.
     */
    public static CommandSender currentSender(UUID playerId) {
        IntegratedActor actor = CURRENT.get();
        return actor != null
                && Objects.equals(actor.request.playerId(), playerId) ? actor.sender : null;
    }

    public CompletableFuture<MailboxDiscordApi.Response> result() {
        return result;
    }

    public synchronized void fail() {
        successful = false;
    }

    /**
     * Does nothing once the result is complete. String arrays are flattened, and non-string values
     * are dropped. A line that would exceed 100 lines or 24000 bytes is discarded and marks the
     * response unsuccessful, but a later, shorter line may still fit under the byte limit.
     */
    private synchronized void append(Object value) {
        if (result.isDone()) return;
        if (value instanceof String[] many) {
            for (String line : many) append(line);
            return;
        }
        if (!(value instanceof String line)) return;
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (lines.size() >= 100 || characters + bytes.length > 24000) {
            successful = false;
            return;
        }
        lines.add(line);
        characters += bytes.length;
    }

    public synchronized void finish() {
        // Only the call that brings pending to zero completes the future. After abort the future
        // is already done, so this changes nothing.
        if (--pending == 0 && !result.isDone()) {
            result.complete(new MailboxDiscordApi.Response(lines, successful));
        }
    }

    public synchronized void abort() {
        successful = false;
        // Completes at once with the lines collected so far, regardless of pending tasks. complete
        // has no effect if the future is already done.
        result.complete(new MailboxDiscordApi.Response(lines, false));
    }

    /**
     * Restores the previous actor afterwards so nested contexts unwind correctly, and clears the
     * thread-local when there was none.
     */
    public <T> T withContext(Supplier<T> action) {
        IntegratedActor previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return action.get();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /**
     * Wraps a task so it runs under the current actor and keeps the response open until it ends.
     * Outside any context, the task is returned unchanged. The wrapper runs at most once, and a
     * repeat call neither runs the task nor calls finish, which keeps pending balanced. A runtime
     * exception marks failure and is rethrown, and finish always runs. If the wrapper is never
     * run, the response completes only through abort.
     */
    public static Runnable capture(Runnable action) {
        IntegratedActor actor = CURRENT.get();
        if (actor == null) return action;
        synchronized (actor) {
            actor.pending++;
        }
        AtomicBoolean ran = new AtomicBoolean();
        return () -> {
            if (!ran.compareAndSet(false, true)) return;
            try {
                actor.withContext(() -> {
                    action.run();
                    return null;
                });
            } catch (RuntimeException exception) {
                actor.fail();
                throw exception;
            } finally {
                actor.finish();
            }
        };
    }

    /**
     * Extra interface implemented by the proxy sender, so command code can recover the request and
     * mark the response failed.
     */
    public interface Identity {
        MailboxDiscordApi.Request request();

        void fail();
    }
}
