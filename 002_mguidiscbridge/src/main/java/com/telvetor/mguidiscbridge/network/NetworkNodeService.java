package com.telvetor.mguidiscbridge.network;

/**
 * Lifecycle hooks for a network node service.
 */
public interface NetworkNodeService {
    void start();

    void shutdown();

    void reload();
}
