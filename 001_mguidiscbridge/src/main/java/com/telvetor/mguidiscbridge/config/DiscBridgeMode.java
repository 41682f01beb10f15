package com.telvetor.mguidiscbridge.config;

import java.util.Locale;

/**
 * Where DiscBridge takes its deliveries from.
 */
public enum DiscBridgeMode {
    LOCAL,
    NETWORK_NODE;

    /**
     * Reads a mode from the config value; case, blanks, '-' and spaces are tolerated.
     *
     * @param value config value
     * @return the mode, or LOCAL when the value is blank or unknown
     */
    public static DiscBridgeMode fromConfig(String value) {
        if (value == null || value.isBlank()) {
            return LOCAL;
        }

        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (DiscBridgeMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return mode;
            }
        }

        return LOCAL;
    }
}
