package dev.gatekeeper;

/**
 * The caller behind an action: a display name, an actor type and an optional IP.
 */
public record Actor(String name, String type, String ip) {
    /**
     * Shared actor for automatic actions; it carries no IP.
     */
    public static final Actor SYSTEM = new Actor("system", "SYSTEM", null);
}
