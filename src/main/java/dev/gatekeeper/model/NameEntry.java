/*
 * Records one name a player used, with when it was first and last seen.
 */
package dev.gatekeeper.model;

public final class NameEntry {
    public String name;
    public long firstSeen;
    public long lastSeen;

    public NameEntry() {
    }

    public NameEntry(String name, long now) {
        this.name = name;
        this.firstSeen = now;
        this.lastSeen = now;
    }
}
