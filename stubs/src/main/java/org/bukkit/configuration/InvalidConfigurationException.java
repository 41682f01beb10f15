// Stand-in for the Bukkit configuration API (org.bukkit.configuration), written for this project's tests and stand-in server.
package org.bukkit.configuration;

/** Thrown when a configuration text cannot be read. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
