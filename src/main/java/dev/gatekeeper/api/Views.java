/*
 * Builds Gson JSON bodies for players, field definitions and statuses. Public builders include
 * only what the config's expose flags or a field's public visibility allow. Admin builders add
 * every stored property, and adminField and adminStatus extend publicField and publicStatus. Times
 * are written as ISO-8601 instants, or as JSON null when they are zero or negative.
 */
package dev.gatekeeper.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.GatekeeperConfig;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.NameEntry;
import dev.gatekeeper.model.PlayerRecord;

import java.time.Instant;
import java.util.Locale;

/** Response-body builders. The public view only includes fields the schema marks public. */
final class Views {

    private Views() {
    }

    /**
     * Treats ms <= 0 as unset: 0 gives null, while 1000 gives 1970-01-01T00:00:01Z.
     */
    static String iso(long ms) {
        return ms <= 0 ? null : Instant.ofEpochMilli(ms).toString();
    }

    /**
     * Writes an explicit JSON null rather than omitting the key, so the timestamp key is present
     * on every call.
     */
    private static void time(JsonObject o, String k, long ms) {
        String s = iso(ms);
        if (s == null) o.add(k, JsonNull.INSTANCE);
        else o.addProperty(k, s);
    }

    /**
     * Falls back to the raw stored id for both id and label when that id is not in the current
     * snapshot's statuses, such as a status since removed from config.
     */
    private static JsonObject statusRef(StatusDefinition d, String rawId) {
        JsonObject s = new JsonObject();
        s.addProperty("id", d != null ? d.id : rawId);
        s.addProperty("label", d != null ? d.label : rawId);
        return s;
    }

    /**
     * Only uuid and username are unconditional; every other property follows its expose flag.
     */
    static JsonObject publicSummary(PlayerRecord r, ConfigManager.Snapshot snap) {
        GatekeeperConfig.Expose ex = snap.config().api.publicApi.expose;
        JsonObject o = new JsonObject();
        o.addProperty("uuid", r.uuid);
        o.addProperty("username", r.username);
        if (ex.platform) o.addProperty("platform", r.platform.name().toLowerCase(Locale.ROOT));
        if (ex.status) o.add("status", statusRef(snap.statuses().get(r.status), r.status));
        if (ex.firstSeen) time(o, "firstSeen", r.firstSeen);
        if (ex.lastSeen) time(o, "lastSeen", r.lastSeen);
        if (ex.joinCount) o.addProperty("joins", r.joins);
        return o;
    }

    /**
     * Adds history as bare names without timestamps, and the fields object is present even when no
     * public field has a value.
     */
    static JsonObject publicDetail(PlayerRecord r, ConfigManager.Snapshot snap, FieldRegistry fields) {
        JsonObject o = publicSummary(r, snap);
        if (snap.config().api.publicApi.expose.usernameHistory) {
            JsonArray h = new JsonArray();
            for (NameEntry n : r.usernameHistory) h.add(n.name);
            o.add("usernameHistory", h);
        }
        JsonObject f = new JsonObject();
        for (FieldDefinition d : fields.list()) {
            if (!d.isPublic()) continue;
            JsonElement v = r.fields.get(d.key);
            if (v != null && !v.isJsonNull()) f.add(d.key, v); // unset public fields omitted
        }
        o.add("fields", f);
        return o;
    }

    static JsonObject publicField(FieldDefinition d) {
        JsonObject o = new JsonObject();
        o.addProperty("key", d.key);
        o.addProperty("label", d.label);
        if (d.description != null) o.addProperty("description", d.description);
        o.addProperty("type", d.type.name().toLowerCase(Locale.ROOT));
        if (d.allowedValues != null) {
            JsonArray a = new JsonArray();
            d.allowedValues.forEach(a::add);
            o.add("allowedValues", a);
        }
        return o;
    }

    static JsonObject publicStatus(StatusDefinition d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("label", d.label);
        return o;
    }

    /**
     * Ignores expose flags and field visibility, adding per-name timestamps, counters, xuid and
     * status metadata.
     */
    static JsonObject adminPlayer(PlayerRecord r, ConfigManager.Snapshot snap) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", r.uuid);
        o.addProperty("username", r.username);
        JsonArray h = new JsonArray();
        for (NameEntry n : r.usernameHistory) {
            JsonObject e = new JsonObject();
            e.addProperty("name", n.name);
            time(e, "firstSeen", n.firstSeen);
            time(e, "lastSeen", n.lastSeen);
            h.add(e);
        }
        o.add("usernameHistory", h);
        time(o, "firstSeen", r.firstSeen);
        time(o, "lastSeen", r.lastSeen);
        time(o, "lastJoin", r.lastJoin);
        o.addProperty("joinAttempts", r.joinAttempts);
        o.addProperty("deniedAttempts", r.deniedAttempts);
        o.addProperty("joins", r.joins);
        o.addProperty("platform", r.platform.name().toLowerCase(Locale.ROOT));
        if (r.xuid != null) o.addProperty("xuid", r.xuid);
        StatusDefinition sd = snap.statuses().get(r.status);
        JsonObject st = statusRef(sd, r.status);
        // An unknown status id has no definition, so sd is null and allowJoin reports false.
        st.addProperty("allowJoin", sd != null && sd.allowJoin);
        o.add("status", st);
        if (r.statusReason != null) o.addProperty("statusReason", r.statusReason);
        time(o, "statusChangedAt", r.statusChangedAt);
        if (r.statusChangedBy != null) o.addProperty("statusChangedBy", r.statusChangedBy);
        JsonObject f = new JsonObject();
        r.fields.forEach(f::add); // every stored field, including private ones
        o.add("fields", f);
        return o;
    }

    /**
     * Each validation constraint is added only when it is set on the definition.
     */
    static JsonObject adminField(FieldDefinition d) {
        JsonObject o = publicField(d);
        o.addProperty("visibility", d.visibility.name().toLowerCase(Locale.ROOT));
        if (d.maxLength != null) o.addProperty("maxLength", d.maxLength);
        if (d.pattern != null) o.addProperty("pattern", d.pattern);
        if (d.min != null) o.addProperty("min", d.min);
        if (d.max != null) o.addProperty("max", d.max);
        return o;
    }

    /**
     * Adds the status flags and deny-screen id that publicStatus leaves out.
     */
    static JsonObject adminStatus(StatusDefinition d) {
        JsonObject o = publicStatus(d);
        o.addProperty("allowJoin", d.allowJoin);
        o.addProperty("listedPublicly", d.listedPublicly);
        o.addProperty("screen", d.screen);
        return o;
    }
}
