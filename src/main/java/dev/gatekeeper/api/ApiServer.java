/*
 * Serves a versioned JSON API over the JDK's built-in HttpServer, with one public branch and one
 * admin branch under /api/v1. Each request goes through handle, which splits the path, picks the
 * branch by the third segment, routes it, and turns any exception into a JSON error. send then
 * writes the headers and body. Public routes are rate limited per client address and expose only
 * publicly listed statuses and public fields. Admin routes need a bearer token and lock an address
 * out after repeated failures; they pass writes to PlayerService and log field changes and reloads
 * to AuditLog. Configuration is read again on every request, but the bind address, port and thread
 * count are fixed when the server is constructed; call start after construction and close when
 * done.
 */
package dev.gatekeeper.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.gatekeeper.Actor;
import dev.gatekeeper.ApiException;
import dev.gatekeeper.GkLog;
import dev.gatekeeper.access.PlayerQuery;
import dev.gatekeeper.access.PlayerService;
import dev.gatekeeper.config.ConfigException;
import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.GatekeeperConfig;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;
import dev.gatekeeper.store.AuditLog;
import dev.gatekeeper.store.JoinLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP API: routing, authentication, rate limiting, validation and serialisation. Writes are
 * delegated to {@link PlayerService}.
 */
public final class ApiServer implements AutoCloseable {

    /**
     * serializeNulls makes JSON null members appear in responses as explicit nulls instead of
     * being dropped from the output.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A complete response, built before a single byte is written. */
    private record Response(int status, JsonElement body, Map<String, String> headers) {
        /**
         * Convenience constructor for responses that carry no extra headers; error responses use
         * the three-argument form to add Retry-After, Allow or WWW-Authenticate.
         */
        Response(int status, JsonElement body) {
            this(status, body, Map.of());
        }
    }

    /**
     * The collaborators below are shared by all handler threads; this class holds no per-request
     * state in fields.
     */
    private final ConfigManager cm;
    private final PlayerService players;
    private final FieldRegistry fields;
    private final AuditLog audit;
    private final JoinLog joinLog;
    private final GkLog log;

    private final HttpServer http;
    private final ThreadPoolExecutor pool;

    /**
     * Both trackers live for the lifetime of this server and are keyed by strings built from the
     * client address, prefixed per API branch.
     */
    private final RateLimiter limiter = new RateLimiter();
    private final FailureTracker failures = new FailureTracker();

    public ApiServer(ConfigManager cm, PlayerService players, FieldRegistry fields, AuditLog audit,
            JoinLog joinLog, GkLog log) throws IOException {
        this.cm = cm;
        this.players = players;
        this.fields = fields;
        this.audit = audit;
        this.joinLog = joinLog;
        this.log = log;

        // Only the values read here (bind, port, threads) are fixed for the server's life;
        // everything else is reread from cm per request.
        GatekeeperConfig.Api api = cm.config().api;

        // Reduce slow-loris exposure before requests are parsed.
        System.getProperties().putIfAbsent("sun.net.httpserver.maxReqTime", "10");
        // putIfAbsent keeps any value already supplied as a system property on the command line;
        // both properties are set before HttpServer.create below.
        System.getProperties().putIfAbsent("sun.net.httpserver.maxRspTime", "30");

        // The second argument is the listen backlog of 64 pending connections; port 0 would let
        // the OS choose, which port() then reports.
        this.http = HttpServer.create(new InetSocketAddress(api.bind, api.port), 64);
        AtomicInteger n = new AtomicInteger();
        // A fixed-size pool with a bounded queue of 64; once the queue is full, CallerRunsPolicy
        // runs the exchange on the submitting thread, which slows intake instead of rejecting the
        // request.
        this.pool = new ThreadPoolExecutor(api.threads, api.threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(64),
                r -> {
                    // The counter only gives workers distinct names; daemon threads do not keep
                    // the JVM alive if close is never called.
                    Thread t = new Thread(r, "gatekeeper-http-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.CallerRunsPolicy());
        http.setExecutor(pool);
        // A single context on the root path sends every request to handle, so all routing,
        // including 404s, happens in this class.
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
        GatekeeperConfig c = cm.config();
        // Admin is reported as on only when it is both enabled and has a usable token, which is
        // the same condition route checks before serving any admin path.
        log.info("HTTP API listening on " + c.api.bind + ":" + port()
                + " (public " + (c.api.publicApi.enabled ? "on" : "off")
                + ", admin " + (c.api.adminApi.enabled && ConfigManager.tokenUsable(c) ? "on" : "off") + ")");
        if (c.api.adminApi.enabled && !ConfigManager.tokenUsable(c)) {
            log.warn("Admin API is DISABLED: api.adminApi.token in config.json must be at least 24 characters.");
        }
        // Loopback is judged by the literal bind string alone, as isLoopback shows.
        if (c.api.adminApi.enabled && !isLoopback(c.api.bind)) {
            log.warn("The admin API is reachable beyond localhost over plain HTTP. Put a TLS "
                    + "reverse proxy in front of it.");
        }
    }

    /**
     * Reads the port actually bound, which differs from the configured one when that was 0.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) does not wait for in-flight exchanges, and shutdownNow then interrupts the
        // worker threads.
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Compares only these three literal strings; any other spelling of a loopback address counts
     * as non-loopback.
     */
    private static boolean isLoopback(String bind) {
        return bind.equals("127.0.0.1") || bind.equals("localhost") || bind.equals("::1");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        // Declared outside the try so send still gets a value when parsing fails; if segments
        // throws, admin stays false and origin null, so the error goes out with public, non-CORS
        // headers.
        boolean admin = false;
        String origin = null;
        Response resp;
        try {
            GatekeeperConfig cfg = cm.config();
            // Decoding happens per segment after splitting, so the admin check below sees real
            // path segments.
            String[] seg = segments(ex.getRequestURI().getRawPath());
            // For /api/v1/admin/players this is true because seg is [api, v1, admin, players];
            // route still checks the first two segments.
            admin = seg.length > 2 && seg[2].equals("admin");
            // Admin responses never carry CORS: origin is only computed for the public API.
            origin = admin ? null : allowedOrigin(ex, cfg);
            resp = route(ex, cfg, seg, admin);
        } catch (ApiException e) {
            // ApiException carries its own status, code and message, which error turns into the
            // JSON envelope and headers.
            resp = error(e);
        } catch (Throwable t) {
            // Any other failure, including Errors, is logged in full but answered with a generic
            // 500, so internal details do not reach the client.
            log.error("Unhandled error in HTTP API", t);
            resp = error(new ApiException(500, "internal_error", "Internal server error"));
        }
        // Sending is separated from routing so that a response is fully built before anything is
        // written, and a failure while writing cannot trigger a second response.
        try {
            send(ex, resp, admin, origin);
        } catch (Throwable ignored) {
            // Client disconnected mid-response; nothing useful to do.
        } finally {
            // Always closes the exchange, whether the write succeeded or not, so the connection is
            // released.
            ex.close();
        }
    }

    private Response route(HttpExchange ex, GatekeeperConfig cfg, String[] seg, boolean admin)
            throws IOException {
        // Anything not starting /api/v1/<resource> is a 404; e.g. /api/v2/health and /api/v1 both
        // fail here.
        if (seg.length < 3 || !seg[0].equals("api") || !seg[1].equals("v1")) {
            throw ApiException.notFound("Not found");
        }
        // Upper-casing lets the exact-match method checks below accept a lower-case method such as
        // get.
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        // Computed before the OPTIONS check but used only for rate limiting and authentication
        // further down.
        String ip = clientIp(ex, cfg);

        // A preflight is never authenticated - so it can never reveal that the admin API exists.
        if (method.equals("OPTIONS")) {
            // Returns before query parsing, the enabled checks, the rate limit and authentication;
            // the null body makes send write no content, and CORS headers are added only on the
            // public branch.
            return new Response(204, null);
        }

        // Parsed before the branch split, so an over-long or badly encoded query is rejected with
        // 400 on either branch.
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());

        if (admin) {
            // A disabled admin API, or one without a usable token, answers like an unknown path.
            if (!cfg.api.adminApi.enabled || !ConfigManager.tokenUsable(cfg)) {
                // Checked before authenticate, so requests to a disabled admin API never count
                // toward lockouts or the admin rate limit.
                throw ApiException.notFound("Not found");
            }
            // Throws on lockout, rate limit or a bad token; a returned Actor means the request
            // passed all three.
            Actor actor = authenticate(ex, cfg, ip);
            return adminRoute(ex, cfg, method, seg, q, actor);
        }

        // A disabled public API also answers 404, the same as an unknown path.
        if (!cfg.api.publicApi.enabled) {
            throw ApiException.notFound("Not found");
        }
        // The "pub:" prefix keeps public and admin request counts for the same address in separate
        // buckets.
        long wait = limiter.check("pub:" + ip, cfg.api.publicApi.requestsPerMinute);
        // A positive result means the caller is over the limit, and the value becomes the
        // Retry-After header through tooMany.
        if (wait > 0) {
            throw tooMany(wait);
        }
        return publicRoute(cfg, method, seg, q);
    }

    // ---------------------------------------------------------------- public

    private Response publicRoute(GatekeeperConfig cfg, String method, String[] seg, Map<String, String> q) {
        // One snapshot is taken per request so that status lookups within this response all see
        // the same configuration.
        ConfigManager.Snapshot snap = cm.get();
        String res = seg[2];

        // Three segments address a collection, e.g. /api/v1/statuses; four segments are handled
        // below only for a single player.
        if (seg.length == 3) {
            switch (res) {
                case "health": {
                    need(method, "GET");
                    JsonObject o = new JsonObject();
                    o.addProperty("status", "ok");
                    return ok(o, cfg);
                }
                case "statuses":
                    need(method, "GET");
                    JsonArray sa = new JsonArray();
                    // Statuses not listed publicly are filtered out here, so the public list can
                    // be shorter than the configured one.
                    for (StatusDefinition d : snap.statuses().values()) {
                        if (d.listedPublicly) {
                            sa.add(Views.publicStatus(d));
                        }
                    }
                    return ok(wrap("statuses", sa), cfg);
                case "fields":
                    need(method, "GET");
                    JsonArray fa = new JsonArray();
                    // Only fields whose definition is public are shown; the admin branch lists all
                    // of them.
                    for (FieldDefinition d : fields.list()) {
                        if (d.isPublic()) {
                            fa.add(Views.publicField(d));
                        }
                    }
                    return ok(wrap("fields", fa), cfg);
                case "players": {
                    need(method, "GET");
                    // The true flag marks the query as public, which also makes playerQuery refuse
                    // the joinAttempts sort.
                    PlayerService.Page p = players.query(playerQuery(q, cfg, true));
                    JsonArray pa = new JsonArray();
                    for (PlayerRecord r : p.items()) {
                        pa.add(Views.publicSummary(r, snap));
                    }
                    // The envelope echoes the limit and offset recomputed from the same query map,
                    // so they match what was used for the query.
                    return ok(page(p.total(), q, cfg, "players", pa), cfg);
                }
                default:
                    throw ApiException.notFound("Not found");
            }
        }

        // GET /api/v1/players/{uuidOrUsername} - 404 also for a hidden status: existence is never
        // confirmed.
        if (seg.length == 4 && res.equals("players")) {
            // seg[3] may be a UUID or a username; both are passed to find unchanged.
            need(method, "GET");
            PlayerRecord r = players.find(seg[3]);
            StatusDefinition sd = r == null ? null : snap.statuses().get(r.status);
            // A missing player, a status missing from the snapshot and an unlisted status all give
            // the same 404 with the same message.
            if (r == null || sd == null || !sd.listedPublicly) {
                throw ApiException.notFound("No such player");
            }
            return ok(Views.publicDetail(r, snap, fields), cfg);
        }

        throw ApiException.notFound("Not found");
    }

    // ---------------------------------------------------------------- admin

    private Response adminRoute(HttpExchange ex, GatekeeperConfig cfg, String method, String[] seg,
            Map<String, String> q, Actor actor) throws IOException {
        // Taken once at entry; the write paths below call cm.get() again when they build their
        // response views.
        ConfigManager.Snapshot snap = cm.get();
        // seg[2] is already known to be admin, so four segments are the minimum, e.g.
        // /api/v1/admin/players.
        if (seg.length < 4) {
            throw ApiException.notFound("Not found");
        }
        // Resource names here are matched exactly and case-sensitively, like the public ones.
        String res = seg[3];

        switch (res) {
            case "players": {
                // Four segments address the players collection; five address one player, and six
                // address a sub-resource of that player.
                if (seg.length == 4) {
                    if (method.equals("GET")) {
                        PlayerService.Page p = players.query(playerQuery(q, cfg, false));
                        JsonArray pa = new JsonArray();
                        for (PlayerRecord r : p.items()) {
                            pa.add(Views.adminPlayer(r, snap));
                        }
                        return ok(page(p.total(), q, cfg, "players", pa), cfg);
                    }
                    if (method.equals("POST")) {
                        // body enforces the JSON content type and size limit before any field is
                        // read.
                        JsonObject b = body(ex, cfg);
                        // str returns null for absent or JSON-null members, so optional values
                        // reach create as null; a non-string value fails with 400 before create
                        // runs.
                        PlayerRecord r = players.create(str(b, "uuid"), str(b, "username"),
                                str(b, "status"), str(b, "reason"), platform(b, "platform"), actor);
                        // Creation answers 201 with the new record built from a fresh snapshot
                        // rather than the one taken at entry.
                        return new Response(201, Views.adminPlayer(r, cm.get()));
                    }
                    throw methodNotAllowed("GET, POST");
                }

                // id may be a UUID or a username; the player service methods below receive it as
                // given.
                String id = seg[4];
                if (seg.length == 5) {
                    if (method.equals("GET")) {
                        PlayerRecord r = players.find(id);
                        if (r == null) {
                            throw ApiException.notFound("No such player");
                        }
                        return ok(Views.adminPlayer(r, snap), cfg);
                    }
                    if (method.equals("DELETE")) {
                        // The deleted record's uuid and username are echoed so the client sees
                        // which player an identifier resolved to.
                        PlayerRecord r = players.delete(id, actor);
                        JsonObject deleted = new JsonObject();
                        deleted.addProperty("deleted", r.uuid);
                        deleted.addProperty("username", r.username);
                        return ok(deleted, cfg);
                    }
                    throw methodNotAllowed("GET, DELETE");
                }
                // Sub-resources require exactly six segments, so /players/x/status/extra falls
                // through to the 404 below.
                if (seg.length == 6 && seg[5].equals("status")) {
                    need(method, "PUT");
                    JsonObject b = body(ex, cfg);
                    PlayerRecord r = players.setStatus(id, str(b, "status"), str(b, "reason"), actor);
                    return ok(Views.adminPlayer(r, cm.get()), cfg);
                }
                if (seg.length == 6 && seg[5].equals("fields")) {
                    need(method, "PATCH");
                    JsonObject b = body(ex, cfg);
                    // The body's members are copied in their original order; each value may be any
                    // JSON type and is interpreted by updateFields.
                    Map<String, JsonElement> changes = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                        changes.put(e.getKey(), e.getValue());
                    }
                    PlayerRecord r = players.updateFields(id, changes, actor);
                    return ok(Views.adminPlayer(r, cm.get()), cfg);
                }
                // Lists join log entries for one player; limit applies the same page-size rules as
                // the player listing.
                if (seg.length == 6 && seg[5].equals("joinlog")) {
                    need(method, "GET");
                    // A valid UUID is used as-is without looking up a record, so entries can be
                    // listed for a UUID that has no player record; anything else is resolved as a
                    // username.
                    String u = PlayerService.parseUuid(id);
                    if (u == null) {
                        PlayerRecord r = players.find(id);
                        if (r == null) {
                            throw ApiException.notFound("No such player");
                        }
                        u = r.uuid;
                    }
                    return ok(entries("entries", joinLog.query(u, limit(q, cfg))), cfg);
                }
                throw ApiException.notFound("Not found");
            }

            case "fields": {
                if (seg.length == 4) {
                    if (method.equals("GET")) {
                        JsonArray fa = new JsonArray();
                        for (FieldDefinition d : fields.list()) {
                            fa.add(Views.adminField(d));
                        }
                        return ok(wrap("fields", fa), cfg);
                    }
                    if (method.equals("POST")) {
                        // A definition that fails to parse is rejected with 400 before the
                        // registry is touched.
                        FieldDefinition d = parseDefinition(body(ex, cfg));
                        FieldDefinition created = fields.create(d);
                        JsonObject det = new JsonObject();
                        det.add("definition", Views.adminField(created));
                        // The audit entry records the definition as the registry returned it after
                        // creation, keyed by the created field's key.
                        audit.record(actor, "FIELD_CREATE", created.key, det);
                        return new Response(201, Views.adminField(created));
                    }
                    throw methodNotAllowed("GET, POST");
                }
                String key = seg[4];
                if (seg.length != 5) {
                    throw ApiException.notFound("Not found");
                }
                switch (method) {
                    case "GET": {
                        FieldDefinition d = fields.get(key);
                        if (d == null) {
                            throw ApiException.notFound("No such field");
                        }
                        return ok(Views.adminField(d), cfg);
                    }
                    case "PUT": {
                        // The current definition is read first, both to answer 404 early and to
                        // keep a before image for the audit entry.
                        FieldDefinition before = fields.get(key);
                        if (before == null) {
                            throw ApiException.notFound("No such field");
                        }
                        FieldDefinition d = parseDefinition(body(ex, cfg));
                        d.key = key; // the URL is authoritative
                        FieldDefinition after = fields.update(key, d);
                        JsonObject det = new JsonObject();
                        det.add("before", Views.adminField(before));
                        det.add("after", Views.adminField(after));
                        audit.record(actor, "FIELD_UPDATE", key, det);
                        return ok(Views.adminField(after), cfg);
                    }
                    case "DELETE": {
                        // purge must be the word true in any letter case; otherwise stored values
                        // are left alone and the count reported is 0.
                        FieldDefinition old = fields.delete(key);
                        int purged = "true".equalsIgnoreCase(q.get("purge")) ? players.purgeField(key) : 0;
                        JsonObject det = new JsonObject();
                        det.add("definition", Views.adminField(old));
                        det.addProperty("purgedValues", purged);
                        audit.record(actor, "FIELD_DELETE", key, det);
                        JsonObject o = new JsonObject();
                        o.addProperty("deleted", key);
                        o.addProperty("purgedValues", purged);
                        return ok(o, cfg);
                    }
                    default:
                        throw methodNotAllowed("GET, PUT, DELETE");
                }
            }

            case "statuses": {
                need(method, "GET");
                if (seg.length != 4) {
                    throw ApiException.notFound("Not found");
                }
                JsonArray sa = new JsonArray();
                // Unlike the public list, every configured status is returned, including those not
                // listed publicly.
                for (StatusDefinition d : snap.statuses().values()) {
                    sa.add(Views.adminStatus(d));
                }
                return ok(wrap("statuses", sa), cfg);
            }

            case "audit": {
                need(method, "GET");
                // Stays null when the parameter is absent; the other filters are passed through as
                // raw strings, or null.
                Long before = null;
                if (q.get("before") != null) {
                    try {
                        before = Long.parseLong(q.get("before"));
                    } catch (NumberFormatException e) {
                        throw ApiException.badRequest("invalid_query", "before must be a number");
                    }
                }
                return ok(entries("entries", audit.query(q.get("target"), q.get("action"),
                        q.get("actor"), before, limit(q, cfg))), cfg);
            }

            case "joinlog": {
                need(method, "GET");
                // An absent uuid passes null to the join log query; a present one must parse as a
                // UUID.
                String u = q.get("uuid") == null ? null : PlayerService.parseUuid(q.get("uuid"));
                // Tells an absent parameter apart from a present but invalid one, so only the
                // latter is a 400.
                if (q.get("uuid") != null && u == null) {
                    throw ApiException.badRequest("invalid_query", "uuid is not a valid UUID");
                }
                return ok(entries("entries", joinLog.query(u, limit(q, cfg))), cfg);
            }

            case "reload":
                need(method, "POST");
                try {
                    // Configuration is reloaded before field definitions; either failure becomes a
                    // 400 whose message includes the exception text.
                    cm.reload();
                    fields.reload();
                } catch (ConfigException | IOException e) {
                    throw ApiException.badRequest("reload_failed",
                            "Reload failed, previous configuration kept: " + e.getMessage());
                }
                // The audit entry is written only after both reloads succeeded.
                audit.record(actor, "CONFIG_RELOAD", null, new JsonObject());
                JsonObject o = new JsonObject();
                o.addProperty("reloaded", true);
                return ok(o, cfg);

            default:
                throw ApiException.notFound("Not found");
        }
    }

    // ----------------------------------------------------------------- auth

    /**
     * Authenticates an admin request. A wrong token, a missing token and a malformed Authorization
     * header take exactly the same path - same status, same body.
     */
    private Actor authenticate(HttpExchange ex, GatekeeperConfig cfg, String ip) {
        // Checks run in a fixed order: lockout, then rate limit, then token; a locked-out address
        // is refused before its request counts toward the rate limit.
        GatekeeperConfig.AdminApi a = cfg.api.adminApi;

        // A positive result is the lockout time left, shown in the message and sent as
        // Retry-After.
        long locked = failures.lockedFor(ip);
        if (locked > 0) {
            throw new ApiException(429, "locked_out",
                    "Too many failed attempts. Try again in " + locked + "s.").withRetry(locked);
        }
        // Counted before the token check, so requests with wrong tokens also use up the admin
        // allowance.
        long wait = limiter.check("adm:" + ip, a.requestsPerMinute);
        if (wait > 0) {
            throw tooMany(wait);
        }

        // Only the first Authorization header is read; repeats are ignored.
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok = false;
        // The scheme is matched case-insensitively over exactly seven characters, so "bearer abc"
        // and "BEARER abc" both give the token "abc".
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            // The token is trimmed before comparing, so surrounding whitespace after the scheme
            // does not matter.
            ok = constantTimeEquals(header.substring(7).trim(), a.token);
        }
        if (!ok) {
            // Only token failures are recorded; the configured threshold, window and lockout
            // length decide when lockedFor starts returning a positive value.
            failures.failure(ip, a.maxAuthFailures, a.failureWindowSeconds, a.lockoutSeconds);
            throw new ApiException(401, "unauthorized", "Missing or invalid credentials");
        }
        // A successful authentication is reported to the failure tracker for this address.
        failures.success(ip);

        // The header only labels the audit actor; it has no bearing on authorization.
        String client = actorName(ex.getRequestHeaders().getFirst("X-Gatekeeper-Actor"));
        return new Actor(client, "API_ADMIN", ip);
    }

    /** The optional self-declared client name, kept for the audit trail - never trusted, never a secret. */
    private static String actorName(String h) {
        // Without the header every admin action is attributed to the plain label.
        if (h == null) {
            return "admin-api";
        }
        // Characters outside letters, digits, space and _.@:- are removed, e.g. "ops bot<1>"
        // becomes "ops bot1".
        String s = h.strip().replaceAll("[^A-Za-z0-9 _.@:-]", "");
        if (s.isEmpty()) {
            return "admin-api";
        }
        // The name is capped at 48 characters, so the label never exceeds 58 characters including
        // the prefix.
        return "admin-api:" + (s.length() > 48 ? s.substring(0, 48) : s);
    }

    /** Length- and timing-independent token comparison. */
    static boolean constantTimeEquals(String a, String b) {
        try {
            // Both inputs are hashed to 32-byte digests, so the comparison below always works on
            // equal-length arrays whatever the token lengths.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] ha = md.digest(a.getBytes(StandardCharsets.UTF_8));
            md.reset();
            byte[] hb = md.digest(b.getBytes(StandardCharsets.UTF_8));
            // MessageDigest.isEqual compares the digests without stopping at the first differing
            // byte.
            return MessageDigest.isEqual(ha, hb);
        } catch (Exception e) {
            // Any failure, such as a null input, counts as a mismatch, which authenticate treats
            // as a failed login.
            return false;
        }
    }

    // ------------------------------------------------------------- query & body

    private PlayerQuery playerQuery(Map<String, String> q, GatekeeperConfig cfg, boolean pub) {
        // q is the free-text search; after stripping, its length must be 0 or between 2 and 64
        // characters.
        String text = q.get("q");
        if (text != null) {
            text = text.strip();
            // The length is checked after stripping, so padding whitespace does not count toward
            // the 64.
            if (text.length() > 64) {
                throw ApiException.badRequest("invalid_query", "q is limited to 64 characters");
            }
            // An all-whitespace q is treated as no text filter rather than as an error.
            if (text.isEmpty()) {
                text = null;
            } else if (text.length() < 2) {
                throw ApiException.badRequest("invalid_query", "q must be at least 2 characters");
            }
        }
        Platform pf = null;
        if (q.get("platform") != null) {
            try {
                // Matched against the enum name case-insensitively, so java, Java and JAVA all
                // work.
                pf = Platform.valueOf(q.get("platform").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest("invalid_query", "platform must be java or bedrock");
            }
        }
        // The sort key is case-sensitive and must be one of the four listed names.
        String sort = q.getOrDefault("sort", "lastSeen");
        if (!Set.of("lastSeen", "firstSeen", "username", "joinAttempts").contains(sort)) {
            throw ApiException.badRequest("invalid_query",
                    "sort must be one of lastSeen, firstSeen, username, joinAttempts");
        }
        // joinAttempts is accepted only on the admin branch; the public branch rejects it here.
        if (pub && sort.equals("joinAttempts")) {
            throw ApiException.badRequest("invalid_query", "sort not available");
        }
        // The default order is ascending for username and descending for the others; any explicit
        // value other than asc means descending, e.g. sort=username&order=x gives desc true.
        boolean desc = !"asc".equalsIgnoreCase(q.getOrDefault("order", sortsByUsername(sort) ? "asc" : "desc"));
        String status = q.get("status");
        // status is passed through unvalidated; limit and offset go through the same checks as the
        // echoed page values.
        return new PlayerQuery(text, status, pf, sort, desc, limit(q, cfg), offset(q), pub);
    }

    private static boolean sortsByUsername(String sort) {
        return sort.equals("username");
    }

    /**
     * Parses the limit, or uses the configured default; the result is at least 1 and at most
     * maxPageSize.
     */
    private int limit(Map<String, String> q, GatekeeperConfig cfg) {
        int l = cfg.api.defaultPageSize;
        if (q.get("limit") != null) {
            try {
                l = Integer.parseInt(q.get("limit"));
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("invalid_query", "limit must be a number");
            }
        }
        // Zero and negative values are errors rather than being raised to 1.
        if (l < 1) {
            throw ApiException.badRequest("invalid_query", "limit must be at least 1");
        }
        // Larger values are clamped rather than refused; with maxPageSize 100, limit=500 yields
        // 100.
        return Math.min(l, cfg.api.maxPageSize);
    }

    private static int offset(Map<String, String> q) {
        if (q.get("offset") == null) {
            return 0;
        }
        try {
            int o = Integer.parseInt(q.get("offset"));
            if (o < 0) {
                // A negative offset is rethrown as a parse error so both cases share one message.
                throw new NumberFormatException();
            }
            return o;
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("invalid_query", "offset must be a non-negative number");
        }
    }

    /** A page envelope: the clamped limit is echoed so a client sees the limit that was applied. */
    private JsonObject page(int total, Map<String, String> q, GatekeeperConfig cfg, String key, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        // limit and offset are recomputed from the same map, so they repeat the values and checks
        // used for the query.
        o.addProperty("limit", limit(q, cfg));
        o.addProperty("offset", offset(q));
        o.add(key, items);
        return o;
    }

    private static JsonObject wrap(String key, JsonArray a) {
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }

    /**
     * Wraps the log query results in an object under the given key, e.g. {"entries": [...]}.
     */
    private static JsonObject entries(String key, List<JsonObject> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return wrap(key, a);
    }

    /**
     * Maps the request body onto a definition with Gson; validating its contents is left to the
     * field registry.
     */
    private static FieldDefinition parseDefinition(JsonObject b) {
        try {
            FieldDefinition d = GSON.fromJson(b, FieldDefinition.class);
            // A null result from fromJson is treated as an empty definition.
            if (d == null) {
                throw ApiException.badRequest("invalid_field", "Empty definition");
            }
            return d;
        } catch (JsonParseException e) {
            throw ApiException.badRequest("invalid_field", "Invalid field definition");
        }
    }

    // ----------------------------------------------------------- body parsing

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Absent members and explicit JSON nulls both mean "not given".
        if (e == null || e.isJsonNull()) {
            return null;
        }
        // Numbers, booleans, arrays and objects are refused, so {"uuid": 5} fails instead of being
        // coerced to "5".
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw ApiException.badRequest("invalid_body", "'" + k + "' must be a string");
        }
        return e.getAsString();
    }

    private static Platform platform(JsonObject o, String k) {
        String s = str(o, k);
        // A blank value is treated like an absent one, leaving the platform unset.
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return Platform.valueOf(s.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw ApiException.badRequest("invalid_body", "'" + k + "' must be java or bedrock");
        }
    }

    /**
     * Reads the request body as a JSON object, checking content type, declared size and actual
     * size before parsing.
     */
    private JsonObject body(HttpExchange ex, GatekeeperConfig cfg) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        // Prefix matching accepts parameters such as "application/json; charset=utf-8".
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("application/json")) {
            throw new ApiException(415, "unsupported_media_type", "Content-Type must be application/json");
        }
        // Limit in bytes applied to both the declared Content-Length and the bytes actually read.
        int max = cfg.api.maxBodyBytes;

        // Reject oversize bodies before reading them, not after.
        String cl = ex.getRequestHeaders().getFirst("Content-Length");
        // An absent Content-Length is allowed; the read below still enforces the limit.
        if (cl != null) {
            try {
                // The 413 thrown here is an ApiException and passes through the
                // NumberFormatException handler unchanged.
                if (Long.parseLong(cl.trim()) > max) {
                    throw new ApiException(413, "too_large", "Request body too large");
                }
            } catch (NumberFormatException e) {
                throw ApiException.badRequest("invalid_body", "Bad Content-Length");
            }
        }

        // Reading one byte past the limit is enough to detect an oversize body without buffering
        // all of it; with max 1000, a 1001-byte result means too large.
        byte[] bytes = ex.getRequestBody().readNBytes(max + 1);
        if (bytes.length > max) {
            throw new ApiException(413, "too_large", "Request body too large");
        }
        try {
            // The bytes are decoded as UTF-8 whatever charset the Content-Type names.
            JsonElement e = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) {
                throw ApiException.badRequest("invalid_body", "Body must be a JSON object");
            }
            return e.getAsJsonObject();
        } catch (JsonParseException | StackOverflowError e) {
            throw ApiException.badRequest("invalid_json", "Body is not valid JSON");
        }
    }

    /**
     * Single-method guard: the method must match exactly, otherwise a 405 with an Allow header
     * naming the one allowed method.
     */
    private static void need(String method, String allowed) {
        if (!method.equals(allowed)) {
            throw methodNotAllowed(allowed);
        }
    }

    /**
     * The allow string is also sent as the Allow header via error.
     */
    private static ApiException methodNotAllowed(String allow) {
        return new ApiException(405, "method_not_allowed", "Method not allowed. Allowed: " + allow)
                .withAllow(allow);
    }

    /**
     * wait becomes the Retry-After header through error.
     */
    private static ApiException tooMany(long wait) {
        return new ApiException(429, "rate_limited", "Too many requests").withRetry(wait);
    }

    private Response ok(JsonElement body, GatekeeperConfig cfg) {
        return new Response(200, body);
    }

    // --------------------------------------------------------------- response

    private static Response error(ApiException e) {
        // Every error has the shape {"error": {"code": ..., "message": ...}}, whatever the status.
        JsonObject err = new JsonObject();
        err.addProperty("code", e.code);
        err.addProperty("message", e.getMessage());
        JsonObject o = new JsonObject();
        o.add("error", err);
        Map<String, String> h = new HashMap<>();
        // Retry-After appears only for a positive value, so a zero means no header.
        if (e.retryAfter > 0) {
            h.put("Retry-After", Long.toString(e.retryAfter));
        }
        if (e.allow != null) {
            h.put("Allow", e.allow);
        }
        // A 401 always carries a Bearer challenge.
        if (e.status == 401) {
            h.put("WWW-Authenticate", "Bearer");
        }
        return new Response(e.status, o, h);
    }

    /**
     * Writes the same security headers on every response, success or error, then the
     * route-specific headers, then the body.
     */
    private void send(HttpExchange ex, Response r, boolean admin, String origin) throws IOException {
        Headers h = ex.getResponseHeaders();
        GatekeeperConfig cfg = cm.config();

        h.set("Content-Type", "application/json; charset=utf-8");
        h.set("X-Content-Type-Options", "nosniff");
        h.set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'");
        h.set("Referrer-Policy", "no-referrer");
        // Admin responses are limited to same-origin embedding; public ones may be read
        // cross-origin.
        h.set("Cross-Origin-Resource-Policy", admin ? "same-origin" : "cross-origin");

        // Admin responses are never cacheable.
        boolean cacheable = !admin && r.status() == 200 && cfg.api.publicCacheSeconds > 0;
        // Only a public 200 with a positive cache time is cacheable; errors, 204 preflights and
        // all admin responses get no-store.
        h.set("Cache-Control", cacheable
                ? "public, max-age=" + cfg.api.publicCacheSeconds : "no-store");

        // origin is non-null only for public requests whose Origin header passed allowedOrigin.
        if (origin != null) {
            h.set("Access-Control-Allow-Origin", origin);
            // add rather than set, so an existing Vary value is kept and caches key on Origin.
            h.add("Vary", "Origin");
            h.set("Access-Control-Allow-Methods", "GET, OPTIONS");
            h.set("Access-Control-Allow-Headers", "Content-Type");
            h.set("Access-Control-Max-Age", "600");
        }

        // Headers from the Response are applied last, so they replace any same-named header set
        // above.
        for (Map.Entry<String, String> e : r.headers().entrySet()) {
            h.set(e.getKey(), e.getValue());
        }

        // A length of -1 tells HttpServer there is no body, which is how the 204 preflight is
        // sent.
        if (r.body() == null) {
            ex.sendResponseHeaders(r.status(), -1);
            return;
        }
        // The body is fully serialised first so its exact byte length can be declared before
        // writing.
        byte[] out = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(r.status(), out.length);
        ex.getResponseBody().write(out);
    }

    /**
     * Returns the value to send as Access-Control-Allow-Origin, or null for no CORS headers.
     */
    private static String allowedOrigin(HttpExchange ex, GatekeeperConfig cfg) {
        String o = ex.getRequestHeaders().getFirst("Origin");
        if (o == null || cfg.api.corsAllowedOrigins.isEmpty()) {
            return null;
        }
        // A "*" entry allows any origin and echoes "*" rather than the caller's origin.
        if (cfg.api.corsAllowedOrigins.contains("*")) {
            return "*";
        }
        // Otherwise the Origin header must match a configured entry exactly, including scheme and
        // port.
        return cfg.api.corsAllowedOrigins.contains(o) ? o : null;
    }

    private String clientIp(HttpExchange ex, GatekeeperConfig cfg) {
        String remote = ex.getRemoteAddress().getAddress().getHostAddress();
        // Without proxy trust the socket address is used and forwarding headers are ignored.
        if (!cfg.api.trustProxyHeaders) {
            return remote;
        }
        // Only the first X-Forwarded-For header is consulted.
        String xff = ex.getRequestHeaders().getFirst("X-Forwarded-For");
        if (xff == null) {
            return remote;
        }
        // The last entry is the one appended by the proxy you trust; the first may be forged.
        String last = xff.substring(xff.lastIndexOf(',') + 1).trim();
        // The entry must be 2 to 45 characters of hex digits, colons and dots; "x, y" yields "y",
        // while a trailing comma leaves an empty entry and falls back to the socket address.
        return last.matches("[0-9a-fA-F:.]{2,45}") ? last : remote;
    }

    // ----------------------------------------------------------- path & query

    /** Splits the raw path, then decodes each segment - so an encoded '/' can never fake a segment. */
    private static String[] segments(String rawPath) {
        // Over-long paths get 404 rather than 400, the same answer as any unknown path.
        if (rawPath == null || rawPath.length() > 300) {
            throw ApiException.notFound("Not found");
        }
        List<String> out = new ArrayList<>();
        // Empty pieces from leading, doubled or trailing slashes are skipped, so //api///v1/health
        // gives the same segments as /api/v1/health.
        for (String s : rawPath.split("/")) {
            if (s.isEmpty()) {
                continue;
            }
            String d;
            try {
                // '+' is escaped first so URLDecoder keeps it literal instead of turning it into a
                // space; "%2F" decodes to '/' only after splitting, so it stays inside one
                // segment.
                d = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest("invalid_path", "Bad URL encoding");
            }
            // The length is checked on the decoded segment, so each segment is limited to 64
            // characters after decoding.
            if (d.length() > 64) {
                throw ApiException.notFound("Not found");
            }
            out.add(d);
        }
        return out.toArray(new String[0]);
    }

    /** Parses the first occurrence of each parameter; later repeats of a key are ignored. */
    private static Map<String, String> parseQuery(String raw) {
        // A mutable map is returned even for an empty query, so callers can always call get.
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        // The limit applies to the raw, still-encoded query string.
        if (raw.length() > 1000) {
            throw ApiException.badRequest("invalid_query", "Query string too long");
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            try {
                // Here '+' decodes to a space, unlike in path segments; a pair without '=' such as
                // "purge" maps to an empty value.
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                // putIfAbsent keeps the first value, so "limit=5&limit=500" yields 5.
                m.putIfAbsent(k, v);
            } catch (IllegalArgumentException e) {
                throw ApiException.badRequest("invalid_query", "Bad URL encoding");
            }
        }
        return m;
    }
}
