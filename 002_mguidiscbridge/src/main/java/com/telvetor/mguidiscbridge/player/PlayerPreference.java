/*
 * Holds one player's settings, keyed by a UUID that never changes: a display name, three on/off
 * flags, an optional language code and an ordered map of ignored senders. The setters filter their
 * input, so a blank name is dropped and every language code is stored in one normalized form. The
 * ignore map changes only through ignorePlayer and unignorePlayer, and readers get a read-only
 * view of it.
 */
package com.telvetor.mguidiscbridge.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayerPreference {

    private final UUID playerUuid;
    private String playerName;
    private boolean notificationsEnabled;
    private boolean onlineDmsEnabled;
    private boolean ignoreAdminMail;
    private String discordMessageLanguageCode;
    /**
     * Maps each ignored sender's UUID to the last name given for it; LinkedHashMap keeps entries
     * in the order they were first added.
     */
    private final Map<UUID, String> ignoredPlayers = new LinkedHashMap<>();

    /**
     * Unlike setPlayerName, the constructor accepts a null or blank name as given; the flags start
     * false and the language code starts null.
     */
    public PlayerPreference(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        // A null, empty or whitespace-only name keeps the current name, so setPlayerName("  ")
        // changes nothing.
        if (playerName == null || playerName.trim().isEmpty()) {
            return;
        }

        this.playerName = playerName;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isOnlineDmsEnabled() {
        return onlineDmsEnabled;
    }

    public void setOnlineDmsEnabled(boolean onlineDmsEnabled) {
        this.onlineDmsEnabled = onlineDmsEnabled;
    }

    public boolean isIgnoreAdminMail() {
        return ignoreAdminMail;
    }

    public void setIgnoreAdminMail(boolean ignoreAdminMail) {
        this.ignoreAdminMail = ignoreAdminMail;
    }

    public String getDiscordMessageLanguageCode() {
        return discordMessageLanguageCode;
    }

    public void setDiscordMessageLanguageCode(String discordMessageLanguageCode) {
        // A null or blank code clears the stored value to null rather than keeping the old one.
        if (discordMessageLanguageCode == null || discordMessageLanguageCode.isBlank()) {
            this.discordMessageLanguageCode = null;
            return;
        }

        // Lowercasing with Locale.ROOT keeps the result the same whatever the JVM's default
        // locale; for example " pt-BR " is stored as "pt_br".
        this.discordMessageLanguageCode = discordMessageLanguageCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * The view reads the live map, so later ignore or unignore calls show through it, and put or
     * remove on the view throws UnsupportedOperationException.
     */
    public Map<UUID, String> getIgnoredPlayers() {
        return Collections.unmodifiableMap(ignoredPlayers);
    }

    public boolean isIgnoringPlayer(UUID senderUuid) {
        return ignoredPlayers.containsKey(senderUuid);
    }

    /**
     * Putting a UUID that is already present replaces its name but keeps its first position in the
     * iteration order.
     */
    public void ignorePlayer(UUID senderUuid, String senderName) {
        ignoredPlayers.put(senderUuid, senderName);
    }

    /**
     * Removing a UUID that is not ignored leaves the map unchanged.
     */
    public void unignorePlayer(UUID senderUuid) {
        ignoredPlayers.remove(senderUuid);
    }
}
