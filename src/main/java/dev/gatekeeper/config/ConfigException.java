package dev.gatekeeper.config;

/**
 * A configuration file that cannot be used. On a first load the caller does not start; on a
 * reload the previous configuration is kept.
 */
public final class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
