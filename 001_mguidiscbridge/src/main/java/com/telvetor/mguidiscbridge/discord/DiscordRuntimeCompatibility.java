/*
 * Checks that a fixed list of DiscordSRV and bundled JDA classes, enum constants and method
 * signatures can be resolved through a given class loader. verify loads each class without
 * initializing it, reads each required enum constant, and resolves each method through a public
 * lookup with exact return and parameter types. A missing piece surfaces as
 * ClassNotFoundException, NoSuchFieldException, NoSuchMethodException or IllegalAccessException,
 * all of which are ReflectiveOperationException subtypes. No resolved method is invoked.
 */
package com.telvetor.mguidiscbridge.discord;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Verifies the DiscordSRV/JDA types and methods used by the bridge.
 */
public final class DiscordRuntimeCompatibility {

    private static final String ROOT = "github.scarsz.discordsrv.";
    /**
     * Package prefix of the JDA copy nested in DiscordSRV's dependencies package; this string only
     * builds class names and is not the JDA type.
     */
    private static final String JDA = ROOT + "dependencies.jda.api.";

    /**
     * Private so this static-only helper cannot be instantiated.
     */
    private DiscordRuntimeCompatibility() {
    }

    /** Throws if a required integration point is missing. */
    public static void verify(ClassLoader loader) throws ReflectiveOperationException {
        // initialize=false skips static initializers, so the check runs no DiscordSRV class setup
        // code.
        Class<?> srv = Class.forName(ROOT + "DiscordSRV", false, loader);
        Class<?> manager = Class.forName(ROOT + "objects.managers.AccountLinkManager", false, loader);
        requireStatic(srv, "getPlugin", srv);
        require(srv, "getAccountLinkManager", manager);
        require(manager, "getDiscordId", String.class, UUID.class);
        require(manager, "getDiscordIdFromCache", String.class, UUID.class);
        require(manager, "getDiscordIdBypassCache", String.class, UUID.class);

        Class<?> jda = Class.forName(JDA + "JDA", false, loader);
        Class<?> status = Class.forName(JDA + "JDA$Status", false, loader);
        // getField throws NoSuchFieldException if the constant is absent; the returned field is
        // discarded.
        status.getField("CONNECTED");
        Class<?> user = Class.forName(JDA + "entities.User", false, loader);
        Class<?> channel = Class.forName(JDA + "entities.TextChannel", false, loader);
        Class<?> privateChannel = Class.forName(JDA + "entities.PrivateChannel", false, loader);
        Class<?> rest = Class.forName(JDA + "requests.RestAction", false, loader);
        Class<?> action = Class.forName(JDA + "requests.restaction.MessageAction", false, loader);
        Class.forName(JDA + "entities.Message$MentionType", false, loader).getField("EVERYONE");
        requireStatic(Class.forName(ROOT + "util.DiscordUtil", false, loader), "getJda", jda);
        require(jda, "getStatus", status);
        require(jda, "retrieveUserById", rest, String.class);
        require(jda, "getTextChannelById", channel, String.class);
        require(user, "openPrivateChannel", rest);
        require(user, "getId", String.class);
        require(channel, "sendMessage", action, CharSequence.class);
        require(privateChannel, "sendMessage", action, CharSequence.class);
        // findVirtual matches the return type exactly, so this passes only when the erased return
        // type of allowedMentions is Object.
        require(action, "allowedMentions", Object.class, Collection.class);
        require(action, "nonce", action, String.class);
        // Both listener parameters are matched as raw Consumer with a void return, as generics are
        // erased in method types.
        require(rest, "queue", void.class, Consumer.class, Consumer.class);
    }

    private static void require(Class<?> owner, String name, Class<?> result, Class<?>... arguments)
            throws NoSuchMethodException, IllegalAccessException {
        // publicLookup reaches only public members of public classes, so a non-public method fails
        // with IllegalAccessException; the handle itself is discarded.
        MethodHandles.publicLookup().findVirtual(owner, name, MethodType.methodType(result, arguments));
    }

    private static void requireStatic(Class<?> owner, String name, Class<?> result)
            throws NoSuchMethodException, IllegalAccessException {
        // Only no-argument static methods are checked, with the return type matched exactly.
        MethodHandles.publicLookup().findStatic(owner, name, MethodType.methodType(result));
    }
}
