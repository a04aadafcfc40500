/*
 * Reads config.json and messages.json from the plugin directory, first writing default files for
 * any that are missing. It parses and validates them into a Snapshot that is published through a
 * volatile field. load must run first. read builds a complete Snapshot before anything is
 * assigned, so a failed reload throws and leaves the previous Snapshot in place. validate fills
 * null sections, clamps numbers, and checks statuses, the date pattern and the timezone. It is
 * static and takes parsed objects, so it can run without file access.
 */
package dev.gatekeeper.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gatekeeper.GkLog;
import dev.gatekeeper.store.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads, validates, and reloads the plugin's configuration. Missing sections take defaults,
 * out-of-range values are clamped, and only structurally fatal problems (e.g. the default status
 * is not a defined status) fail the whole load - which on reload keeps the previous configuration.
 */
public final class ConfigManager {

    /** One atomically-swappable view of everything the plugin reads at runtime. */
    public record Snapshot(GatekeeperConfig config, MessagesConfig messages,
                           Map<String, StatusDefinition> statuses, DateTimeFormatter dateFormat) {
    }

    /**
     * Disabling HTML escaping keeps characters such as & and < literal in written files, which
     * keeps the & color codes in messages readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * A lowercase letter followed by up to 31 lowercase letters, digits, underscores or hyphens,
     * so ids are 1 to 32 characters.
     */
    private static final Pattern STATUS_ID = Pattern.compile("[a-z][a-z0-9_-]{0,31}");
    /**
     * generateToken produces 43 characters, which is above this minimum.
     */
    public static final int MIN_TOKEN_LENGTH = 24;

    private final Path dir;
    private final GkLog log;
    /**
     * Volatile so that a Snapshot assigned by reload on one thread is seen by get and config on
     * others without locking.
     */
    private volatile Snapshot snap;

    private ConfigManager(Path dir, GkLog log) {
        this.dir = dir;
        this.log = log;
    }

    /** @throws ConfigException if the initial load fails (the caller should not start). */
    public static ConfigManager load(Path dir, GkLog log) throws IOException, ConfigException {
        Files.createDirectories(dir);
        ConfigManager m = new ConfigManager(dir, log);
        Path cfg = dir.resolve("config.json");
        // Only a missing file is written; an existing file is left as is, even when it is invalid.
        if (!Files.exists(cfg)) {
            GatekeeperConfig c = new GatekeeperConfig();
            // The default token is empty, which tokenUsable rejects, so a new config gets a random
            // token instead.
            c.api.adminApi.token = generateToken();
            AtomicFiles.write(cfg, GSON.toJson(c).getBytes(StandardCharsets.UTF_8));
            log.info("Created config.json with a freshly generated admin API token.");
        }
        Path msg = dir.resolve("messages.json");
        if (!Files.exists(msg)) {
            AtomicFiles.write(msg, GSON.toJson(new MessagesConfig()).getBytes(StandardCharsets.UTF_8));
            log.info("Created default messages.json");
        }
        // If the initial read throws, load throws too, so no manager is returned without a
        // Snapshot.
        m.snap = m.read();
        return m;
    }

    /** @throws ConfigException if the on-disk configuration is now invalid (current state retained). */
    public void reload() throws IOException, ConfigException {
        // read throws before the assignment happens, so snap keeps its previous value on failure.
        snap = read();
    }

    public Snapshot get() {
        return snap;
    }

    public GatekeeperConfig config() {
        // Each call reads snap afresh, so two calls made around a reload can return configs from
        // different Snapshots.
        return snap.config;
    }

    public Path dir() {
        return dir;
    }

    private Snapshot read() throws IOException, ConfigException {
        // Both files are parsed before validation, so a broken messages.json fails the whole read.
        GatekeeperConfig c = parse(dir.resolve("config.json"), GatekeeperConfig.class);
        MessagesConfig m = parse(dir.resolve("messages.json"), MessagesConfig.class);
        return validate(c, m);
    }

    private <T> T parse(Path p, Class<T> cls) throws IOException, ConfigException {
        try {
            // Gson returns null for empty input instead of throwing, which is why the null check
            // follows.
            T v = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), cls);
            if (v == null) throw new ConfigException(p.getFileName() + " is empty");
            return v;
        } catch (JsonParseException e) {
            // Gson's syntax and type errors are both JsonParseException, so callers only need to
            // handle ConfigException and IOException.
            throw new ConfigException(p.getFileName() + " is not valid JSON: " + e.getMessage(), e);
        }
    }

    /** Validates and normalizes a parsed configuration pair. Mutates {@code c} in place (clamping). */
    static Snapshot validate(GatekeeperConfig c, MessagesConfig m) throws ConfigException {
        // Sections explicitly set to null in a hand-edited file are replaced with defaults.
        if (c.join == null) c.join = new GatekeeperConfig.Join();
        if (c.database == null) c.database = new GatekeeperConfig.Database();
        if (c.logs == null) c.logs = new GatekeeperConfig.Logs();
        if (c.logs.joinLog == null) c.logs.joinLog = new GatekeeperConfig.JoinLog();
        if (c.logs.audit == null) c.logs.audit = new GatekeeperConfig.Audit();
        if (c.api == null) c.api = new GatekeeperConfig.Api();
        if (c.api.publicApi == null) c.api.publicApi = new GatekeeperConfig.PublicApi();
        if (c.api.publicApi.expose == null) c.api.publicApi.expose = new GatekeeperConfig.Expose();
        if (c.api.adminApi == null) c.api.adminApi = new GatekeeperConfig.AdminApi();
        if (c.api.corsAllowedOrigins == null) c.api.corsAllowedOrigins = new ArrayList<>();
        if (c.serverName == null) c.serverName = "Minecraft Server";
        if (m.screens == null) m.screens = new LinkedHashMap<>();

        // The comparison ignores case, so "JSON" is accepted, and a null type fails here as well.
        if (!"json".equalsIgnoreCase(c.database.type)) {
            throw new ConfigException("config.json: database.type '" + c.database.type
                    + "' is not supported (available: json)");
        }

        // Clamps.
        c.join.maxNameHistory = clamp(c.join.maxNameHistory, 1, 200);
        c.join.maxNewRecordsPerMinute = clamp(c.join.maxNewRecordsPerMinute, 1, 100000);
        c.api.port = clamp(c.api.port, 0, 65535);
        // The body limit is held between 1 KiB and 4 MiB, so 512 becomes 1024.
        c.api.maxBodyBytes = clamp(c.api.maxBodyBytes, 1024, 4194304);
        c.api.maxPageSize = clamp(c.api.maxPageSize, 1, 1000);
        // This is clamped after maxPageSize, so the default never exceeds the maximum: 500 with a
        // max of 100 becomes 100.
        c.api.defaultPageSize = clamp(c.api.defaultPageSize, 1, c.api.maxPageSize);
        c.api.threads = clamp(c.api.threads, 1, 32);
        c.api.publicCacheSeconds = clamp(c.api.publicCacheSeconds, 0, 3600);
        c.api.publicApi.requestsPerMinute = clamp(c.api.publicApi.requestsPerMinute, 1, 100000);
        c.api.adminApi.requestsPerMinute = clamp(c.api.adminApi.requestsPerMinute, 1, 100000);
        c.database.autosaveSeconds = clamp(c.database.autosaveSeconds, 1, 3600);

        // Statuses.
        if (c.statuses == null || c.statuses.isEmpty()) {
            throw new ConfigException("config.json: at least one status is required");
        }
        // A LinkedHashMap keeps the statuses in config-file order.
        Map<String, StatusDefinition> st = new LinkedHashMap<>();
        for (StatusDefinition s : c.statuses) {
            // A null entry or a null id fails the load rather than being skipped.
            if (s == null || s.id == null || !STATUS_ID.matcher(s.id).matches()) {
                throw new ConfigException("config.json: status ids must match [a-z][a-z0-9_-]{0,31}");
            }
            // A blank label or screen takes the id, so status "banned" uses the "banned" deny
            // screen unless one is set.
            if (s.label == null || s.label.isBlank()) s.label = s.id;
            if (s.screen == null || s.screen.isBlank()) s.screen = s.id;
            // put returns the earlier entry when an id repeats, which is how duplicates are
            // detected.
            if (st.put(s.id, s) != null) {
                throw new ConfigException("config.json: duplicate status id '" + s.id + "'");
            }
        }
        // A null defaultStatus also fails here, since no key in the map is null.
        if (!st.containsKey(c.join.defaultStatus)) {
            throw new ConfigException("config.json: join.defaultStatus '" + c.join.defaultStatus
                    + "' is not a defined status");
        }

        DateTimeFormatter fmt;
        try {
            // ofPattern rejects bad patterns and ZoneId.of rejects bad or null zone ids; either
            // error becomes a ConfigException.
            fmt = DateTimeFormatter.ofPattern(m.dateFormat).withZone(ZoneId.of(m.timezone));
        } catch (Exception e) {
            throw new ConfigException("messages.json: invalid dateFormat or timezone (" + e.getMessage() + ")");
        }
        // Only the statuses map is made read-only; config and messages are the same objects that
        // were mutated above.
        return new Snapshot(c, m, Collections.unmodifiableMap(st), fmt);
    }

    private static int clamp(int v, int lo, int hi) {
        // Returns lo when lo exceeds hi, because the inner min is then below lo.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Uses a new SecureRandom per call. The 32 random bytes encode to 43 characters of
     * URL-alphabet Base64 without padding.
     */
    public static String generateToken() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Rejects a null token, any token shorter than 24 characters, and the literal CHANGE_ME.
     */
    public static boolean tokenUsable(GatekeeperConfig c) {
        String t = c.api.adminApi.token;
        return t != null && t.length() >= MIN_TOKEN_LENGTH && !t.equals("CHANGE_ME");
    }
}
