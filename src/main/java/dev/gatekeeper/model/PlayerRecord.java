/*
 * Holds everything stored about one player, written field by field to JSON under the field names,
 * and can produce an independent copy of itself. Timestamps and counters are plain longs, and
 * custom fields hold arbitrary JSON values keyed by name.
 */
package dev.gatekeeper.model;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One player entry in the player database. Field names are the JSON keys. */
public final class PlayerRecord {
    public String uuid;
    public String username;
    public List<NameEntry> usernameHistory = new ArrayList<>();
    public long firstSeen;
    public long lastSeen;
    public long lastJoin;
    public long joinAttempts;
    public long deniedAttempts;
    public long joins;
    /**
     * Default for a record built here; the store also sets JAVA on any loaded record whose
     * platform is missing.
     */
    public Platform platform = Platform.JAVA;
    /** Xbox user id for bedrock players. */
    public String xuid;

    // status
    public String status;
    public String statusReason;
    public long statusChangedAt;
    public String statusChangedBy;

    /** Custom fields. */
    public Map<String, JsonElement> fields = new LinkedHashMap<>();

    /** Deep copy of this record. */
    public PlayerRecord copy() {
        PlayerRecord c = new PlayerRecord();
        c.uuid = this.uuid;
        c.username = this.username;
        // History entries are rebuilt one by one, so edits to the copy's list or its entries never
        // reach this record.
        for (NameEntry n : this.usernameHistory) {
            NameEntry e = new NameEntry();
            e.name = n.name;
            e.firstSeen = n.firstSeen;
            e.lastSeen = n.lastSeen;
            c.usernameHistory.add(e);
        }
        c.firstSeen = this.firstSeen;
        c.lastSeen = this.lastSeen;
        c.lastJoin = this.lastJoin;
        c.joinAttempts = this.joinAttempts;
        c.deniedAttempts = this.deniedAttempts;
        c.joins = this.joins;
        c.platform = this.platform;
        c.xuid = this.xuid;
        c.status = this.status;
        c.statusReason = this.statusReason;
        c.statusChangedAt = this.statusChangedAt;
        c.statusChangedBy = this.statusChangedBy;
        for (Map.Entry<String, JsonElement> e : this.fields.entrySet()) {
            // deepCopy makes each custom value independent too, copying nested objects and arrays
            // recursively.
            c.fields.put(e.getKey(), e.getValue().deepCopy());
        }
        return c;
    }
}
