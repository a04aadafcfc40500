/*
 * Builds the server-side access-control stack in a fixed order and holds the resulting components
 * as shared public fields. start loads the config and field registry, opens the player store and
 * the audit and join logs, and may run a one-time whitelist import. It then builds the access and
 * player services on those same instances and may start the HTTP API. close shuts the API down
 * before the store.
 */
package dev.gatekeeper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gatekeeper.access.AccessService;
import dev.gatekeeper.access.PlayerService;
import dev.gatekeeper.api.ApiServer;
import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.GatekeeperConfig;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.NameEntry;
import dev.gatekeeper.model.PlayerRecord;
import dev.gatekeeper.store.AtomicFiles;
import dev.gatekeeper.store.AuditLog;
import dev.gatekeeper.store.JoinLog;
import dev.gatekeeper.store.PlayerStore;
import dev.gatekeeper.text.ScreenRenderer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Gatekeeper facade. Owns the config, field registry, store, audit and join
 * logs, the access and player services, and the optional HTTP API.
 */
public final class Gatekeeper implements AutoCloseable {
    public final ConfigManager config;
    public final FieldRegistry fields;
    public final PlayerStore store;
    public final AuditLog audit;
    public final JoinLog joinLog;
    public final AccessService access;
    public final PlayerService players;
    /**
     * Stays null when the API is disabled in config or failed to start; apiPort and close both
     * check for that.
     */
    private final ApiServer api; // nullable
    private final GkLog log;

    private Gatekeeper(ConfigManager config, FieldRegistry fields, PlayerStore store, AuditLog audit,
                       JoinLog joinLog, AccessService access, PlayerService players, ApiServer api, GkLog log) {
        this.config = config;
        this.fields = fields;
        this.store = store;
        this.audit = audit;
        this.joinLog = joinLog;
        this.access = access;
        this.players = players;
        this.api = api;
        this.log = log;
    }

    /**
     * Loads config, store and logs, imports the vanilla whitelist on a fresh DB, and
     * starts the HTTP API if enabled.
     *
     * @param configDir directory holding the config, fields.json and the database file.
     * @param serverDir server root, used to locate whitelist.json for the one-time import.
     * @param log       platform logging adapter.
     */
    public static Gatekeeper start(Path configDir, Path serverDir, GkLog log) throws Exception {
        ConfigManager cm = ConfigManager.load(configDir, log);
        GatekeeperConfig cfg = cm.config();
        FieldRegistry fields = FieldRegistry.load(configDir.resolve("fields.json"), log);
        // Each file path in the config is resolved against configDir through
        // AtomicFiles.resolveInside rather than used as given.
        Path dbFile = AtomicFiles.resolveInside(configDir, cfg.database.file);
        // Existence is checked before PlayerStore.open, so the flag reflects the disk state before
        // the store touches the file.
        boolean freshDb = !Files.exists(dbFile);
        PlayerStore store = PlayerStore.open(dbFile, cfg.database.autosaveSeconds, cfg.database.backupsToKeep, log);
        AuditLog audit = new AuditLog(AtomicFiles.resolveInside(configDir, cfg.logs.audit.file), cfg.logs.audit.memoryEntries, log);
        JoinLog joinLog = new JoinLog(AtomicFiles.resolveInside(configDir, cfg.logs.joinLog.file),
                cfg.logs.joinLog.enabled, cfg.logs.joinLog.maxBytes, cfg.logs.joinLog.keepFiles, log);
        // One-time migration: only when there is no database yet.
        if (freshDb && cfg.join.importVanillaWhitelist) {
            // The import runs after the store and audit log exist and before any service is built,
            // so imported players are already present for the first login check.
            importVanillaWhitelist(serverDir, cm, store, audit, log);
        }
        AccessService access = new AccessService(cm, store, joinLog, new ScreenRenderer(fields));
        PlayerService players = new PlayerService(cm, store, fields, audit);
        ApiServer api = null;
        // A failure inside this block is logged, and api is reset to null, so start still returns
        // a working instance without the HTTP layer.
        if (cfg.api.enabled) {
            try {
                api = new ApiServer(cm, players, fields, audit, joinLog, log);
                api.start();
            } catch (Exception e) {
                // The rest keeps working without the HTTP API.
                log.error("HTTP API failed to start on " + cfg.api.bind + ":" + cfg.api.port
                        + " - continuing without it", e);
                api = null;
            }
        }
        return new Gatekeeper(cm, fields, store, audit, joinLog, access, players, api, log);
    }

    /** -1 if the HTTP API is disabled or failed to start. */
    public int apiPort() { return api == null ? -1 : api.port(); }

    /** First start only: copy entries from a vanilla-style whitelist.json into the store. */
    private static void importVanillaWhitelist(Path serverDir, ConfigManager cm, PlayerStore store, AuditLog audit, GkLog log) {
        Path wl = serverDir.resolve("whitelist.json");
        if (!Files.isRegularFile(wl)) return;
        // The target status is "whitelisted" if that id is defined, otherwise the first allowJoin
        // status in the snapshot's iteration order. If neither exists, the import is skipped
        // without a log line.
        ConfigManager.Snapshot snap = cm.get();
        StatusDefinition target = snap.statuses().get("whitelisted");
        if (target == null) target = snap.statuses().values().stream().filter(s -> s.allowJoin).findFirst().orElse(null);
        if (target == null) return;
        String statusId = target.id;
        try {
            JsonElement root = JsonParser.parseString(
                    Files.readString(wl, StandardCharsets.UTF_8));
            // A file whose top level is not a JSON array is ignored silently, and no audit entry
            // is written.
            if (!root.isJsonArray()) return;
            JsonArray arr = root.getAsJsonArray();
            long now = System.currentTimeMillis();
            // All entries go into a single store transaction, and the lambda's return value
            // becomes the imported count.
            int imported = store.tx(map -> {
                int n = 0;
                for (JsonElement e : arr) {
                    try {
                        // A non-object element, a missing uuid or name field, or a non-string
                        // value throws a RuntimeException, and the catch skips only that element.
                        JsonObject o = e.getAsJsonObject();
                        String uuid = PlayerService.parseUuid(o.get("uuid").getAsString());
                        String name = o.get("name").getAsString();
                        // Existing records are never overwritten, and a duplicate uuid later in
                        // the same file is skipped, because the first copy is already in the map.
                        if (uuid == null || name.isBlank() || map.containsKey(uuid)) continue;
                        // Names are cut to 32 characters, the same cap that
                        // AccessService.cleanName applies at login.
                        if (name.length() > 32) name = name.substring(0, 32);
                        PlayerRecord r = new PlayerRecord();
                        // lastSeen is 0 because the player has not yet connected under Gatekeeper.
                        r.uuid = uuid; r.username = name; r.firstSeen = now; r.lastSeen = 0;
                        r.usernameHistory.add(new NameEntry(name, now));
                        r.status = statusId; r.statusReason = "Imported from vanilla whitelist";
                        r.statusChangedAt = now; r.statusChangedBy = "import";
                        map.put(uuid, r);
                        n++;
                    } catch (RuntimeException ignored) {}
                }
                return n;
            });
            JsonObject d = new JsonObject();
            d.addProperty("count", imported); d.addProperty("status", statusId);
            // The audit entry is written even when the count is 0, for example when every entry
            // was malformed or already present.
            audit.record(new Actor("import", "IMPORT", null), "IMPORT_WHITELIST", null, d);
            log.info("Imported " + imported + " players from vanilla whitelist.json as '" + statusId
                    + "'. Set white-list=false in server.properties; Gatekeeper replaces it.");
        } catch (Exception e) {
            // Read, parse and store failures here only produce a warning, so startup continues.
            log.warn("Could not import whitelist.json: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // The API is shut down before the store is closed.
        if (api != null) api.close();
        store.close();
    }
}
