package com.telvetor.mguidiscbridge.player;

import java.util.Map;
import java.util.UUID;

/** Shared storage for player preferences, handed in by an edition; the Free edition keeps data/players.yml instead. */
public interface PreferencePersistence {
    /**
     * Returns every stored snapshot, keyed by player UUID.
     */
    Map<UUID, PlayerPreference.Snapshot> load();

    /**
     * Receives the same UUID-to-snapshot map shape that load returns.
     */
    void save(Map<UUID, PlayerPreference.Snapshot> preferences);
}
