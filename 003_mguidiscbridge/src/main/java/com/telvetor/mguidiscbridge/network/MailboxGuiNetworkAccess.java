/*
 * Reads MailboxGUI's network and Redis settings, and whether a player is online, through
 * reflection on the given plugin, without naming its classes. Each getter fetches the settings
 * object again via getNetworkSettings and calls one public no-argument method on it. A null
 * plugin, a missing method or a failed call yields null, which the as* helpers replace with a
 * fixed default, so no getter throws for these cases.
 */
package com.telvetor.mguidiscbridge.network;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class MailboxGuiNetworkAccess {
    private final Plugin mailboxGuiPlugin;

    public MailboxGuiNetworkAccess(Plugin mailboxGuiPlugin) {
        this.mailboxGuiPlugin = mailboxGuiPlugin;
    }

    public boolean isNetworkModeEnabled() {
        Object enabled = invokeNoArg(getNetworkSettings(), "isEnabled");
        // Only an actual Boolean true counts; null or any other type gives false.
        return enabled instanceof Boolean value && value;
    }

    public String getServerId() {
        return asString(invokeNoArg(getNetworkSettings(), "getServerId"), "server1");
    }

    public String getServerDisplayName() {
        return asString(invokeNoArg(getNetworkSettings(), "getServerDisplayName"), "Server 1");
    }

    public String getRedisHost() {
        return asString(invokeNoArg(getNetworkSettings(), "getRedisHost"), "127.0.0.1");
    }

    public int getRedisPort() {
        return asInt(invokeNoArg(getNetworkSettings(), "getRedisPort"), 6379);
    }

    public String getRedisPassword() {
        return asString(invokeNoArg(getNetworkSettings(), "getRedisPassword"), "");
    }

    public int getRedisDatabase() {
        return asInt(invokeNoArg(getNetworkSettings(), "getRedisDatabase"), 0);
    }

    public boolean isRedisUseSsl() {
        return asBoolean(invokeNoArg(getNetworkSettings(), "isRedisUseSsl"), false);
    }

    public String getRedisNetworkChannel() {
        return asString(invokeNoArg(getNetworkSettings(), "getRedisNetworkChannel"), "mailboxgui:network");
    }

    public int getRedisTimeoutMillis() {
        return asInt(invokeNoArg(getNetworkSettings(), "getRedisTimeoutMillis"), 5000);
    }

    public int getRedisReconnectDelaySeconds() {
        return asInt(invokeNoArg(getNetworkSettings(), "getRedisReconnectDelaySeconds"), 5);
    }

    public boolean isPlayerOnline(UUID uuid) {
        if (uuid == null || mailboxGuiPlugin == null) {
            return false;
        }

        Object indexManager = invokeNoArg(mailboxGuiPlugin, "getNetworkPlayerIndexManager");
        // A null index manager makes invokeOneArg return null, so the result is false.
        Object result = invokeOneArg(indexManager, "isPlayerOnline", UUID.class, uuid);
        return result instanceof Boolean value && value;
    }

    private Object getNetworkSettings() {
        if (mailboxGuiPlugin == null) {
            return null;
        }
        return invokeNoArg(mailboxGuiPlugin, "getNetworkSettings");
    }

    /**
     * getMethod finds only public methods, inherited ones included; an exception thrown by the
     * target arrives as InvocationTargetException, a ReflectiveOperationException, and also
     * becomes null.
     */
    private Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }

        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private Object invokeOneArg(Object target, String methodName, Class<?> argType, Object argValue) {
        if (target == null || methodName == null || methodName.isBlank() || argType == null) {
            return null;
        }

        try {
            Method method = target.getClass().getMethod(methodName, argType);
            return method.invoke(target, argValue);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private String asString(Object value, String fallback) {
        return value instanceof String text && !text.isBlank() ? text : fallback;
    }

    /**
     * Any Number is accepted via intValue, so a Long 6380 gives 6380 and a Double 5.9 gives 5.
     */
    private int asInt(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * A non-Boolean value, such as the string "true", returns the fallback.
     */
    private boolean asBoolean(Object value, boolean fallback) {
        return value instanceof Boolean bool ? bool : fallback;
    }
}
