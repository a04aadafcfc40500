/*
 * Manages player records kept in a PlayerStore map keyed by dashed lower-case UUID. It covers
 * lookup, filtered and paged listing, creation, status changes, deletion and custom-field edits.
 * Reads go through store.read and writes through store.tx, each passing a callback that works on
 * the store's map; records handed back are copies made inside that callback, so callers never hold
 * the stored object. UUIDs, reasons, statuses and field values are normalized and checked before
 * the store is touched. Audit entries are written only after the store call returns, and status
 * changes also notify a replaceable listener.
 */
package dev.gatekeeper.access;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.gatekeeper.Actor;
import dev.gatekeeper.ApiException;
import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.NameEntry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;
import dev.gatekeeper.store.AuditLog;
import dev.gatekeeper.store.PlayerStore;
import dev.gatekeeper.text.TextFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** High-level player CRUD over {@link PlayerStore}. Ensures status names are valid and
 * normalizes inputs before writing. */
public final class PlayerService {
    /**
     * Matches the 8-4-4-4-12 hex form in either case; matches() requires the whole string to fit,
     * so surrounding text or braces are rejected.
     */
    private static final Pattern UUID_DASHED = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern UUID_PLAIN = Pattern.compile("[0-9a-fA-F]{32}");

    private final ConfigManager cm;
    private final PlayerStore store;
    private final FieldRegistry fields;
    private final AuditLog audit;
    /**
     * Volatile so a listener swapped in by setStatusListener is seen by threads running setStatus;
     * the no-op default means setStatus never needs a null check.
     */
    private volatile Consumer<PlayerRecord> statusListener = r -> {};

    public PlayerService(ConfigManager cm, PlayerStore store, FieldRegistry fields, AuditLog audit) {
        this.cm = cm;
        this.store = store;
        this.fields = fields;
        this.audit = audit;
    }

    /** A hook fired after a successful status change. */
    public void setStatusListener(Consumer<PlayerRecord> l) {
        this.statusListener = l == null ? r -> {} : l;
    }

    /**
     * total counts every hit after filtering but before offset and limit are applied, so a client
     * can compute page counts while items holds only the requested slice.
     */
    public record Page(int total, List<PlayerRecord> items) {}

    /** Normalizes to dashed lower-case or returns null if not a UUID. */
    public static String parseUuid(String s) {
        // Dashed input is only lower-cased; plain input is lower-cased and then split into 8, 4,
        // 4, 4 and 12 characters with dashes. Both therefore yield the same map key.
        if (s == null) return null;
        if (UUID_DASHED.matcher(s).matches()) return s.toLowerCase(Locale.ROOT);
        if (UUID_PLAIN.matcher(s).matches()) {
            String x = s.toLowerCase(Locale.ROOT);
            return x.substring(0, 8) + "-" + x.substring(8, 12) + "-" + x.substring(12, 16)
                    + "-" + x.substring(16, 20) + "-" + x.substring(20);
        }
        return null;
    }

    public PlayerRecord find(String idOrName) {
        return store.read(map -> {
            PlayerRecord r = resolve(map, idOrName);
            // The copy is taken inside the read callback, so later changes to the stored record do
            // not show through the returned object.
            return r == null ? null : r.copy();
        });
    }

    /** Resolve by UUID, by exact current username (case-insensitive), or by any historical name. */
    private static PlayerRecord resolve(Map<String, PlayerRecord> map, String idOrName) {
        String u = parseUuid(idOrName);
        // Any UUID-shaped input is looked up only as a key, with no fallback to names, so a
        // username that happens to be 32 hex digits resolves only as a UUID.
        if (u != null) return map.get(u);
        // Empty or over-48-character names cannot match and return null without scanning the map.
        if (idOrName == null || idOrName.isEmpty() || idOrName.length() > 48) return null;
        // exact current username wins over old names
        PlayerRecord best = null;
        for (PlayerRecord r : map.values()) {
            if (r.username != null && r.username.equalsIgnoreCase(idOrName)) {
                // If several records share the current username, the one with the larger lastSeen
                // wins; on a tie the first one met in map order stays.
                if (best == null || r.lastSeen > best.lastSeen) best = r;
            }
        }
        if (best != null) return best;
        // The record whose own entry for the name was seen last wins.
        long bestSeen = 0;
        for (PlayerRecord r : map.values()) {
            for (NameEntry n : r.usernameHistory) {
                // The first match is taken while best is null, whatever its lastSeen; after that a
                // match replaces it only with a strictly later lastSeen on that name entry. For
                // example, entries seen at 100 and 250 resolve to the record holding the 250
                // entry.
                if (n.name.equalsIgnoreCase(idOrName) && (best == null || n.lastSeen > bestSeen)) {
                    best = r;
                    bestSeen = n.lastSeen;
                }
            }
        }
        return best;
    }

    public Page query(PlayerQuery q) {
        ConfigManager.Snapshot snap = cm.get();
        String needle = q.q() == null ? null : q.q().toLowerCase(Locale.ROOT);
        // Dashes are stripped so a UUID fragment can be matched against the undashed uuid in
        // matches: "AB12-cd" gives needle "ab12-cd" and needleUuid "ab12cd".
        String needleUuid = needle == null ? null : needle.replace("-", "");
        Set<String> publicKeys = new HashSet<>();
        // Collected before the read so matches can skip non-public field values when the query is
        // a public view.
        for (FieldDefinition d : fields.list()) if (d.isPublic()) publicKeys.add(d.key);
        return store.read(map -> {
            List<PlayerRecord> hits = new ArrayList<>();
            for (PlayerRecord r : map.values()) {
                StatusDefinition sd = snap.statuses().get(r.status);
                // A status missing from the current config counts as not listed, so public views
                // also hide records whose status was removed from the config.
                if (q.publicView() && (sd == null || !sd.listedPublicly)) continue;
                if (q.status() != null && !q.status().equals(r.status)) continue;
                if (q.platform() != null && q.platform() != r.platform) continue;
                if (needle != null && !matches(r, needle, needleUuid, q.publicView(), publicKeys)) continue;
                hits.add(r);
            }
            Comparator<PlayerRecord> cmp;
            switch (q.sort() == null ? "lastSeen" : q.sort()) {
                case "firstSeen" -> cmp = Comparator.comparingLong(r -> r.firstSeen);
                case "joinAttempts" -> cmp = Comparator.comparingLong(r -> r.joinAttempts);
                case "username" -> cmp = Comparator.comparing(r ->
                        r.username == null ? "" : r.username.toLowerCase(Locale.ROOT));
                // Unknown or missing sort keys fall back to lastSeen.
                default -> cmp = Comparator.comparingLong(r -> r.lastSeen);
            }
            // The uuid tie-breaker gives equal sort values a fixed order, so pages do not shuffle
            // between calls. reversed() below also flips this tie-breaker.
            cmp = cmp.thenComparing(r -> r.uuid); // stable
            if (q.desc()) cmp = cmp.reversed();
            hits.sort(cmp);
            // Negative offsets become 0 and offsets past the end give an empty page. With 15 hits,
            // offset 10 and limit 20: from = 10, to = min(15, 30) = 15, so five items are
            // returned.
            int from = Math.min(Math.max(0, q.offset()), hits.size());
            int to = Math.min(hits.size(), from + Math.max(0, q.limit()));
            List<PlayerRecord> page = new ArrayList<>();
            for (PlayerRecord r : hits.subList(from, to)) page.add(r.copy());
            return new Page(hits.size(), page);
        });
    }

    private static boolean matches(PlayerRecord r, String needle, String needleUuid,
                                   boolean publicOnly, Set<String> publicKeys) {
        if (r.username != null && r.username.toLowerCase(Locale.ROOT).contains(needle)) return true;
        for (NameEntry n : r.usernameHistory) {
            if (n.name.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        // The UUID prefix test needs at least four characters after dashes are removed, so very
        // short queries do not match almost every record by UUID.
        if (needleUuid.length() >= 4 && r.uuid.replace("-", "").startsWith(needleUuid)) return true;
        for (Map.Entry<String, JsonElement> e : r.fields.entrySet()) {
            if (publicOnly && !publicKeys.contains(e.getKey())) continue;
            JsonElement v = e.getValue();
            // Only primitive values are searched, as strings; arrays, objects and JSON null are
            // skipped.
            if (v.isJsonPrimitive() && v.getAsString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /** Admin: pre-add a player by UUID/username. */
    public PlayerRecord create(String uuidIn, String username, String statusId, String reason, Actor actor) {
        // Passing a null platform makes the full overload default to JAVA.
        return create(uuidIn, username, statusId, reason, null, actor);
    }

    public PlayerRecord create(String uuidIn, String username, String statusId, String reason,
                               Platform platform, Actor actor) {
        String uuid = parseUuid(uuidIn);
        if (uuid == null) throw ApiException.badRequest("invalid_uuid", "uuid must be a valid UUID");
        String name = AccessService.cleanName(username);
        if (username == null || username.isBlank()) throw ApiException.badRequest("invalid_username", "username is required");
        ConfigManager.Snapshot snap = cm.get();
        // A null status falls back to the configured join default, which must still exist in the
        // snapshot's statuses.
        String status = statusId == null ? snap.config().join.defaultStatus : statusId;
        requireStatus(snap, status);
        String cleanReason = cleanReason(reason);
        Platform pf = platform == null ? Platform.JAVA : platform;
        long now = System.currentTimeMillis();
        PlayerRecord out = store.tx(map -> {
            // A duplicate is detected by UUID only; the same username may exist on other records.
            if (map.containsKey(uuid)) {
                throw ApiException.conflict("player_exists", "A record for this UUID already exists");
            }
            // The limit is checked against the map size inside the write, so the record count
            // stays at or below maxRecords.
            if (map.size() >= snap.config().join.maxRecords) {
                throw ApiException.conflict("database_full", "Record limit reached");
            }
            PlayerRecord r = new PlayerRecord();
            r.uuid = uuid;
            r.username = name;
            r.firstSeen = now;
            // lastSeen 0 marks a record that an admin added and that has not been seen yet;
            // firstSeen and the first history entry use the creation time.
            r.lastSeen = 0L;
            r.usernameHistory.add(new NameEntry(name, now));
            r.platform = pf;
            r.status = status;
            r.statusReason = cleanReason;
            r.statusChangedAt = now;
            r.statusChangedBy = actor.name();
            map.put(uuid, r);
            return r.copy();
        });
        JsonObject d = new JsonObject();
        d.addProperty("username", name);
        d.addProperty("status", status);
        d.addProperty("platform", pf.name().toLowerCase(Locale.ROOT));
        audit.record(actor, "PLAYER_CREATE", uuid, d);
        return out;
    }

    public PlayerRecord setStatus(String idOrName, String statusId, String reason, Actor actor) {
        ConfigManager.Snapshot snap = cm.get();
        if (statusId == null) throw ApiException.badRequest("invalid_status", "status is required");
        StatusDefinition newDef = requireStatus(snap, statusId);
        String cleanReason = cleanReason(reason);
        long now = System.currentTimeMillis();
        // Used as a holder because the callback cannot assign to local variables; it carries the
        // previous status and reason out of the write for the audit entry.
        String[] old = new String[2];
        PlayerRecord out = store.tx(map -> {
            PlayerRecord r = resolve(map, idOrName);
            if (r == null) throw ApiException.notFound("No such player");
            old[0] = r.status;
            old[1] = r.statusReason;
            // newDef.id is stored rather than the raw statusId, so the stored value is the
            // config's own id.
            r.status = newDef.id;
            r.statusReason = cleanReason;
            r.statusChangedAt = now;
            r.statusChangedBy = actor.name();
            return r.copy();
        });
        JsonObject d = new JsonObject();
        d.addProperty("from", old[0]);
        d.addProperty("to", newDef.id);
        if (old[1] != null) d.addProperty("previousReason", old[1]);
        if (cleanReason != null) d.addProperty("reason", cleanReason);
        d.addProperty("username", out.username);
        audit.record(actor, "STATUS_CHANGE", out.uuid, d);
        // The listener runs last, after the change is stored and audited; its runtime exceptions
        // are discarded so a failing hook cannot turn a completed change into an error.
        try { statusListener.accept(out); } catch (RuntimeException ignored) {}
        return out;
    }

    public PlayerRecord delete(String idOrName, Actor actor) {
        PlayerRecord deleted = store.tx(map -> {
            PlayerRecord r = resolve(map, idOrName);
            if (r == null) throw ApiException.notFound("No such player");
            // Removal uses the resolved record's uuid, so deleting by a current or past username
            // removes the right key.
            map.remove(r.uuid);
            return r.copy();
        });
        JsonObject details = new JsonObject();
        details.addProperty("username", deleted.username);
        details.addProperty("status", deleted.status);
        audit.record(actor, "PLAYER_DELETE", deleted.uuid, details);
        return deleted;
    }

    /** Create/update/delete custom fields in one atomic operation. A JSON null value deletes. */
    public PlayerRecord updateFields(String idOrName, Map<String, JsonElement> changes, Actor actor) {
        if (changes.isEmpty()) throw ApiException.badRequest("no_changes", "No fields supplied");
        boolean redact = cm.config().logs.audit.redactPrivateValues;
        // validate everything up front so a bad field never half-applies
        Map<String, JsonElement> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            FieldDefinition d = fields.get(e.getKey());
            if (d == null) throw ApiException.badRequest("unknown_field",
                    "No field is defined with key '" + e.getKey() + "'");
            // Each value is validated before the write starts; an unknown key or a failing
            // validate throws here and leaves the record untouched. A JSON null that passes
            // validate later means removal.
            normalized.put(e.getKey(), d.validate(e.getValue()));
        }
        JsonObject changed = new JsonObject();
        PlayerRecord out = store.tx(map -> {
            PlayerRecord r = resolve(map, idOrName);
            if (r == null) throw ApiException.notFound("No such player");
            for (Map.Entry<String, JsonElement> entry : normalized.entrySet()) {
                FieldDefinition def = fields.get(entry.getKey());
                JsonElement before = r.fields.get(entry.getKey());
                JsonElement after = entry.getValue();
                // A JSON null removes the key instead of storing a null value, so r.fields never
                // holds JsonNull from this path.
                if (after.isJsonNull()) r.fields.remove(entry.getKey());
                else r.fields.put(entry.getKey(), after);
                JsonObject c = new JsonObject();
                // When redaction is enabled, non-public fields log "[redacted]" for any value that
                // was present and JsonNull for an absent one, so the audit still shows an add,
                // change or removal without the value.
                boolean hide = redact && !def.isPublic();
                c.addProperty("visibility", def.visibility.name().toLowerCase(Locale.ROOT));
                c.add("old", hide ? (before == null ? JsonNull.INSTANCE : new JsonPrimitive("[redacted]"))
                        : (before == null ? JsonNull.INSTANCE : before));
                c.add("new", hide ? (after.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive("[redacted]"))
                        : after);
                changed.add(entry.getKey(), c);
            }
            return r.copy();
        });
        JsonObject d = new JsonObject();
        d.add("changed", changed);
        d.addProperty("username", out.username);
        audit.record(actor, "FIELDS_EDIT", out.uuid, d);
        return out;
    }

    /** Remove a field key from every player. Returns how many records changed. */
    public int purgeField(String key) {
        return store.tx(map -> {
            int n = 0;
            for (PlayerRecord r : map.values()) {
                // Counts only records that actually held the key; no audit entry is written for
                // this purge.
                if (r.fields.remove(key) != null) n++;
            }
            return n;
        });
    }

    private static StatusDefinition requireStatus(ConfigManager.Snapshot snap, String id) {
        StatusDefinition d = snap.statuses().get(id);
        // The error message lists every valid status id from the same snapshot that was checked.
        if (d == null) throw ApiException.badRequest(
                "invalid_status", "Unknown status. Valid: " + snap.statuses().keySet());
        return d;
    }

    static String cleanReason(String reason) {
        if (reason == null) return null;
        // Each control character, such as a newline or tab, becomes a space before trimming, so "
        // late\njoin " becomes "late join". A reason that is blank after this is stored as null.
        String t = reason.replaceAll("\\p{Cntrl}", " ").strip();
        if (t.isEmpty()) return null;
        // The 256-character limit applies to the cleaned text, so stripped whitespace does not
        // count toward it.
        if (t.length() > 256) throw ApiException.badRequest("invalid_reason",
                "reason is limited to 256 characters");
        return t;
    }

    /** Sanitizes a stored string for display. */
    public static String plain(String s) {
        return TextFormatter.sanitizeValue(s);
    }
}
