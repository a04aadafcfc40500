package dev.gatekeeper.config;

import java.util.ArrayList;
import java.util.List;

/**
 * config.json as Gson sees it. Every field has a default, so missing keys simply take defaults;
 * {@link ConfigManager#validate} additionally replaces sections set to null and clamps values.
 */
public final class GatekeeperConfig {

    public int configVersion = 1;
    /** Substituted into deny-screen text as {server}. */
    public String serverName = "Minecraft Server";

    /**
     * Defaults cover missing keys. Sections set to null are replaced in ConfigManager.validate.
     */
    public Join join = new Join();
    public Database database = new Database();
    public Logs logs = new Logs();
    public Api api = new Api();

    /** At least one status is required. */
    public List<StatusDefinition> statuses = defaultStatuses();

    /**
     * Its defaultStatus "neutral" exists among defaultStatuses().
     */
    public static final class Join {
        /** A status id; must match a defined status. */
        public String defaultStatus = "neutral";
        public boolean recordIp = false;
        /** Kick a player whose status changes while they are online. */
        public boolean kickOnStatusChange = true;
        /** Import names from the vanilla {@code whitelist.json}. */
        public boolean importVanillaWhitelist = true;
        /** Username history entries kept per player record. */
        public int maxNameHistory = 25;
        /** Limit on new player records created per minute. */
        public int maxNewRecordsPerMinute = 60;
        /** Upper bound on stored player records. */
        public int maxRecords = 1_000_000;
    }

    public static final class Database {
        /** Only "json" is supported. */
        public String type = "json";
        public String file = "players.json";
        /**
         * Clamped to 1..3600 seconds.
         */
        public int autosaveSeconds = 30;
        public int backupsToKeep = 5;
    }

    public static final class Logs {
        public JoinLog joinLog = new JoinLog();
        public Audit audit = new Audit();
    }

    public static final class JoinLog {
        public boolean enabled = true;
        public String file = "joinlog.jsonl";
        /**
         * 10 MiB, which is 10,485,760 bytes.
         */
        public long maxBytes = 10L * 1024 * 1024;
        public int keepFiles = 3;
    }

    public static final class Audit {
        public String file = "audit.jsonl";
        /** Redact private field values from audit entries. */
        public boolean redactPrivateValues = true;
        /** Recent operation entries kept in memory. */
        public int memoryEntries = 5000;
    }

    public static final class Api {
        public boolean enabled = true;
        /**
         * The loopback default keeps the API off other interfaces.
         */
        public String bind = "127.0.0.1";
        /**
         * Clamped to 0..65535.
         */
        public int port = 8123;
        /** Whether to honor proxy forwarding headers for the client address. */
        public boolean trustProxyHeaders = false;
        /**
         * 65,536 bytes. Clamped to 1 KiB..4 MiB.
         */
        public int maxBodyBytes = 64 * 1024;
        /**
         * Clamped to 1..maxPageSize, which is itself clamped to 1..1000.
         */
        public int defaultPageSize = 25;
        public int maxPageSize = 100;
        /**
         * Clamped to 1..32.
         */
        public int threads = 4;
        /** Cache lifetime for public responses, in seconds. */
        public int publicCacheSeconds = 10;
        /** Browser origins allowed to call the API. */
        public List<String> corsAllowedOrigins = new ArrayList<>();
        public PublicApi publicApi = new PublicApi();
        public AdminApi adminApi = new AdminApi();
    }

    public static final class PublicApi {
        public boolean enabled = true;
        /**
         * Clamped to 1..100000, as is the admin limit.
         */
        public int requestsPerMinute = 60;
        public Expose expose = new Expose();
    }

    /** Which player properties the public API exposes. */
    public static final class Expose {
        public boolean status = true;
        public boolean platform = true;
        public boolean firstSeen = true;
        public boolean lastSeen = true;
        public boolean usernameHistory = false;
        public boolean joinCount = false;
    }

    public static final class AdminApi {
        public boolean enabled = true;
        /** Admin API token; generated when config.json is first created. */
        public String token = "";
        public int requestsPerMinute = 300;
        /**
         * Failure limit, then its window and the lockout length, both in seconds.
         */
        public int maxAuthFailures = 8;
        public int failureWindowSeconds = 300;
        public int lockoutSeconds = 900;
    }

    /**
     * Builds new objects on every call so configs never share mutable definitions.
     */
    public static List<StatusDefinition> defaultStatuses() {
        List<StatusDefinition> l = new ArrayList<>();
        // The only default status with allowJoin true.
        l.add(new StatusDefinition("whitelisted", "Whitelisted", true, true));
        l.add(new StatusDefinition("neutral", "Neutral", false, true));
        // Banned players are excluded from public listings.
        l.add(new StatusDefinition("banned", "Banned", false, false));
        return l;
    }
}
