/*
 * Decides whether a connecting player may join, all inside one store transaction. The transaction
 * loads or creates the player's record, refreshes its identity fields and counts denials. The
 * status is then checked against the config snapshot, a join-log event is written, and a deny
 * screen is rendered when needed. Every check in one call uses the same snapshot. The rate-window
 * fields are mutable instance state and are touched only from inside store.tx.
 */
package dev.gatekeeper.access;

import com.google.gson.JsonObject;

import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.GatekeeperConfig;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.model.NameEntry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;
import dev.gatekeeper.store.JoinLog;
import dev.gatekeeper.store.PlayerStore;
import dev.gatekeeper.text.ScreenRenderer;

import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;

/**
 * The core security decision. {@link #onLoginAttempt} is the platform-agnostic
 * pre-login hook: it upserts the player's identity, classifies the status, emits
 * the join-log event, and tells the platform allow / deny and with what screen.
 */
public final class AccessService {
    private final ConfigManager cm;
    private final PlayerStore store;
    private final JoinLog joinLog;
    private final ScreenRenderer renderer;

    /**
     * Fixed one-minute window for counting newly stored records; windowStart is the window's
     * opening time in milliseconds.
     */
    private long windowStart;
    private int windowCount;

    public AccessService(ConfigManager cm, PlayerStore store, JoinLog joinLog, ScreenRenderer renderer) {
        this.cm = cm;
        this.store = store;
        this.joinLog = joinLog;
        this.renderer = renderer;
    }

    public LoginDecision onLoginAttempt(LoginRequest req) {
        ConfigManager.Snapshot snap = cm.get();
        GatekeeperConfig cfg = snap.config();
        long now = System.currentTimeMillis();
        String key = req.uuid().toString();
        String name = cleanName(req.username());
        // A one-element array, so the transaction lambda can report back whether a record was
        // stored.
        final boolean[] created = {false};

        PlayerRecord rec = store.tx(map -> {
            PlayerRecord r = map.get(key);
            if (r == null) {
                r = new PlayerRecord();
                r.uuid = key;
                r.username = name;
                r.firstSeen = now;
                r.status = cfg.join.defaultStatus;
                r.statusChangedAt = now;
                r.statusChangedBy = "system";
                r.usernameHistory.add(new NameEntry(name, now));
                // Because of the short-circuit, the rate window is consumed only while the store
                // is under maxRecords. With maxNewRecordsPerMinute of 5, a sixth unknown UUID
                // within the window is classified under defaultStatus but not saved.
                if (map.size() < cfg.join.maxRecords && allowNewRecord(now, cfg.join.maxNewRecordsPerMinute)) {
                    map.put(key, r);
                    created[0] = true;
                } else {
                    // Capacity or flood-cap reached: still classify (don't fail-open)
                    // but don't persist a record. joinAttempts still counts via touch().
                    r.joinAttempts = 0;
                }
            }
            // An unsaved record is also touched so the classification matches, but its changes are
            // lost when the transaction ends.
            touch(r, name, req, now, cfg);
            StatusDefinition statusDef = snap.statuses().get(r.status);
            // A status id missing from the snapshot counts as a denial, the same as allowJoin
            // being false.
            if (statusDef == null || !statusDef.allowJoin) r.deniedAttempts++;
            return r.copy();
        });

        // The status is looked up again in the same snapshot, so this result agrees with the
        // denial counted inside the transaction.
        StatusDefinition def = snap.statuses().get(rec.status);
        boolean allowed = def != null && def.allowJoin;

        JsonObject e = new JsonObject();
        e.addProperty("time", Instant.ofEpochMilli(now).toString());
        e.addProperty("uuid", key);
        e.addProperty("username", name);
        e.addProperty("platform", req.platform().name().toLowerCase());
        e.addProperty("status", rec.status);
        e.addProperty("result", allowed ? "ALLOWED" : "DENIED");
        if (created[0]) e.addProperty("newPlayer", true);
        // The IP is logged only when recordIp is on and the platform supplied one.
        if (cfg.join.recordIp && req.ip() != null) e.addProperty("ip", req.ip());
        joinLog.append(e);

        if (allowed) return new LoginDecision(true, rec.status, null);
        // A screen is rendered only on denial, with the record's status definition, which may be
        // null for an unknown status.
        return new LoginDecision(false, rec.status, renderer.render(snap, def, rec, req.platform()));
    }

    /** Records a successful join (joins + lastJoin). */
    public void onJoined(UUID uuid) {
        long now = System.currentTimeMillis();
        // Only stored records are updated; a player whose record was not saved because of a cap is
        // ignored here.
        store.tx(map -> {
            PlayerRecord r = map.get(uuid.toString());
            if (r != null) {
                r.joins++;
                r.lastJoin = now;
            }
            return null;
        });
    }

    /**
     * Re-evaluates a player against the stored record. Does not mutate record
     * counters. Unknown players are denied.
     */
    public LoginDecision evaluate(UUID uuid) {
        ConfigManager.Snapshot snap = cm.get();
        PlayerRecord r = store.read(map -> {
            PlayerRecord x = map.get(uuid.toString());
            return x == null ? null : x.copy();
        });
        // An unknown player gets a screen rendered with no definition and no record, on the JAVA
        // platform.
        if (r == null) return new LoginDecision(false, null, renderer.render(snap, null, null, Platform.JAVA));
        StatusDefinition def = snap.statuses().get(r.status);
        if (def != null && def.allowJoin) return new LoginDecision(true, r.status, null);
        // The denial screen uses the platform stored on the record from its last login attempt.
        return new LoginDecision(false, r.status, renderer.render(snap, def, r, r.platform));
    }

    /** A generic fail-secure denial with the error screen. */
    public LoginDecision errorDecision() {
        return new LoginDecision(false, null, renderer.renderError(cm.get()));
    }

    /**
     * Refreshes the identity fields on each attempt: the attempt count, the last-seen time, the
     * platform, the xuid when one is given, and the current name. It keeps the name history within
     * maxNameHistory.
     */
    private void touch(PlayerRecord r, String name, LoginRequest req, long now, GatekeeperConfig cfg) {
        r.joinAttempts++;
        r.lastSeen = now;
        r.platform = req.platform();
        if (req.xuid() != null) r.xuid = req.xuid();
        if (!name.equals(r.username)) {
            r.username = name;
        }
        // Keep an active history entry for the current name.
        NameEntry hit = null;
        // Names are matched exactly and case-sensitively, so "Steve" and "steve" get separate
        // entries.
        for (NameEntry n : r.usernameHistory) if (n.name.equals(name)) { hit = n; break; }
        if (hit == null) {
            hit = new NameEntry(name, now);
            r.usernameHistory.add(hit);
        }
        hit.lastSeen = now;
        // With a limit of 3 and history a(10), b(20), c(30), a new name d is added and then a, the
        // lowest lastSeen, is evicted. A limit of 0 or less empties the list down to the current
        // entry.
        while (r.usernameHistory.size() > cfg.join.maxNameHistory) {
            // Evict the oldest entry that isn't the current one we just bumped.
            NameEntry oldest = null;
            Iterator<NameEntry> it = r.usernameHistory.iterator();
            while (it.hasNext()) {
                NameEntry n = it.next();
                if (n == hit) continue;
                if (oldest == null || n.lastSeen < oldest.lastSeen) oldest = n;
            }
            if (oldest == null) break; // only the current entry left
            r.usernameHistory.remove(oldest);
        }
    }

    private boolean allowNewRecord(long now, int perMinute) {
        // windowStart begins at 0, so the first call always opens a new window. Example: a window
        // opened at t=100000 lasts until t=160000.
        if (now - windowStart >= 60_000L) { windowStart = now; windowCount = 0; }
        // A perMinute value of 0 or less rejects every new record.
        if (windowCount >= perMinute) return false;
        windowCount++;
        return true;
    }

    /** Strips control characters, caps length at 32, and falls back to "unknown" when empty. */
    static String cleanName(String n) {
        if (n == null) return "unknown";
        StringBuilder sb = new StringBuilder();
        // The 32-character cap counts characters kept, not input read, so control characters do
        // not use up the limit; counting is in UTF-16 chars.
        for (int i = 0; i < n.length() && sb.length() < 32; i++) {
            char c = n.charAt(i);
            if (!Character.isISOControl(c)) sb.append(c);
        }
        // A name made only of control characters also becomes "unknown".
        return sb.length() == 0 ? "unknown" : sb.toString();
    }
}
