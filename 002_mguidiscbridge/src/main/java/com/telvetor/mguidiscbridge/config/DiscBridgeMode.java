package com.telvetor.mguidiscbridge.config;

/**
 * Where DiscBridge takes its deliveries from.
 */
public enum DiscBridgeMode {
    LOCAL,
    NETWORK_NODE
}
