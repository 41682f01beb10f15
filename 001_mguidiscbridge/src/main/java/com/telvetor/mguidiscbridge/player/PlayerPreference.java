/*
 * Holds one player's mutable bridge settings (notification and online-DM flags, an admin-mail
 * opt-out, a message language code and an insertion-ordered map of ignored sender UUIDs to names)
 * and converts them to and from a flat key/value record through the nested Snapshot. snapshot()
 * captures the raw fields, Snapshot.values() turns them into a schema-1 map with string UUID keys,
 * fromValues() validates such a map back into a Snapshot, and apply() copies a Snapshot into the
 * live object. A package-private persistenceReady flag, true by default, makes the two delivery
 * getters report false without changing the stored values.
 */
package com.telvetor.mguidiscbridge.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stores player-level bridge options.
 */
public final class PlayerPreference {
    private final UUID playerUuid;
    private String playerName;
    private boolean notificationsEnabled;
    private boolean onlineDmsEnabled;
    private boolean ignoreAdminMail;
    private String discordMessageLanguageCode;
    /**
     * Starts true; while false, isNotificationsEnabled and isOnlineDmsEnabled return false, but
     * the stored flags and snapshot() still carry the real values.
     */
    private boolean persistenceReady = true;
    private final Map<UUID, String> ignoredPlayers = new LinkedHashMap<>();

    public PlayerPreference(UUID playerUuid, String playerName) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }

    public UUID getPlayerUuid() {
        return this.playerUuid;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public void setPlayerName(String playerName) {
        // Null, empty or whitespace-only names are ignored, so the previous name is kept.
        if (playerName != null && !playerName.trim().isEmpty()) {
            this.playerName = playerName;
        }
    }

    public boolean isNotificationsEnabled() {
        return this.persistenceReady && this.notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isOnlineDmsEnabled() {
        return this.persistenceReady && this.onlineDmsEnabled;
    }

    public void setOnlineDmsEnabled(boolean onlineDmsEnabled) {
        this.onlineDmsEnabled = onlineDmsEnabled;
    }

    public boolean isIgnoreAdminMail() {
        return this.ignoreAdminMail;
    }

    public void setIgnoreAdminMail(boolean ignoreAdminMail) {
        this.ignoreAdminMail = ignoreAdminMail;
    }

    public String getDiscordMessageLanguageCode() {
        return this.discordMessageLanguageCode;
    }

    public void setDiscordMessageLanguageCode(String discordMessageLanguageCode) {
        if (discordMessageLanguageCode == null || discordMessageLanguageCode.isBlank()) {
            this.discordMessageLanguageCode = null;
            return;
        }
        // Stored trimmed, lower-cased with the root locale and with hyphens turned into
        // underscores, e.g. ' PT-BR ' becomes 'pt_br'; null or blank input clears the code to
        // null.
        this.discordMessageLanguageCode = discordMessageLanguageCode.trim()
            .toLowerCase(Locale.ROOT).replace('-', '_');
    }

    public Map<UUID, String> getIgnoredPlayers() {
        // Read-only view over the live map, so later ignorePlayer and unignorePlayer calls show
        // through it.
        return Collections.unmodifiableMap(this.ignoredPlayers);
    }

    public boolean isIgnoringPlayer(UUID senderUuid) {
        return this.ignoredPlayers.containsKey(senderUuid);
    }

    public void ignorePlayer(UUID senderUuid, String senderName) {
        // Ignoring an already ignored UUID replaces the stored name but keeps the entry's original
        // position in the LinkedHashMap.
        this.ignoredPlayers.put(senderUuid, senderName);
    }

    public void unignorePlayer(UUID senderUuid) {
        this.ignoredPlayers.remove(senderUuid);
    }

    void setPersistenceReady(boolean ready) {
        this.persistenceReady = ready;
    }

    public record Snapshot(
        String name,
        boolean notifications,
        boolean onlineDms,
        boolean ignoreAdmin,
        String language,
        Map<UUID, String> ignored
    ) {
        public Snapshot {
            // Map.copyOf makes the record's map immutable and independent of the live map; it
            // throws NullPointerException for a null key or value and does not keep insertion
            // order.
            ignored = Map.copyOf(ignored);
        }

        public Map<String, Object> values() {
            Map<String, Object> result = new LinkedHashMap<>();
            // A null name or language is written as an empty string because fromValues requires
            // both keys to hold strings; a blank language reads back as null.
            result.put("schema", 1);
            result.put("name", this.name == null ? "" : this.name);
            result.put("notifications-enabled", this.notifications);
            result.put("online-dms-enabled", this.onlineDms);
            result.put("ignore-admin-mail", this.ignoreAdmin);
            result.put("discord-message-language", this.language == null ? "" : this.language);
            Map<String, String> ignoredValues = new LinkedHashMap<>();
            this.ignored.forEach((uuid, ignoredName) -> ignoredValues.put(uuid.toString(), ignoredName));
            result.put("ignored-players", ignoredValues);
            return result;
        }

        public static Snapshot fromValues(Map<String, Object> values) {
            // Every key must be present with exactly this type and the schema must equal 1 as any
            // Number, so both 1 and 1.0 pass; anything else rejects the record with
            // preference-invalid-record.
            if (!(values.get("schema") instanceof Number schema) || schema.doubleValue() != 1.0D
                || !(values.get("name") instanceof String name)
                || !(values.get("notifications-enabled") instanceof Boolean notifications)
                || !(values.get("online-dms-enabled") instanceof Boolean online)
                || !(values.get("ignore-admin-mail") instanceof Boolean admin)
                || !(values.get("discord-message-language") instanceof String language)
                || !(values.get("ignored-players") instanceof Map<?, ?> ignoredValues)) {
                throw new IllegalArgumentException("preference-invalid-record");
            }
            Map<UUID, String> ignored = new LinkedHashMap<>();
            ignoredValues.forEach((uuid, value) -> {
                if (!(uuid instanceof String text) || !(value instanceof String ignoredName)) {
                    throw new IllegalArgumentException("preference-invalid-record");
                }
                // UUID.fromString throws IllegalArgumentException for a malformed key, so one bad
                // ignored entry rejects the whole record.
                ignored.put(UUID.fromString(text), ignoredName);
            });
            return new Snapshot(name, notifications, online, admin,
                language.isBlank() ? null : language, ignored);
        }
    }

    public Snapshot snapshot() {
        return new Snapshot(this.playerName, this.notificationsEnabled, this.onlineDmsEnabled,
            this.ignoreAdminMail, this.discordMessageLanguageCode, this.ignoredPlayers);
    }

    /**
     * The language goes through setDiscordMessageLanguageCode so loaded codes get the same
     * normalization, and the ignored map is replaced rather than merged; the name is assigned
     * directly, so unlike setPlayerName a blank name is accepted.
     */
    void apply(Snapshot snapshot) {
        this.playerName = snapshot.name();
        this.notificationsEnabled = snapshot.notifications();
        this.onlineDmsEnabled = snapshot.onlineDms();
        this.ignoreAdminMail = snapshot.ignoreAdmin();
        this.setDiscordMessageLanguageCode(snapshot.language());
        this.ignoredPlayers.clear();
        this.ignoredPlayers.putAll(snapshot.ignored());
    }
}
