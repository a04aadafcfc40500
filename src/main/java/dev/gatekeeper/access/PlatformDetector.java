package dev.gatekeeper.access;

import dev.gatekeeper.model.Platform;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Detects whether a UUID belongs to a Bedrock (Floodgate) player. Reflection-based
 * so core never depends on Floodgate: when Floodgate's API class isn't on the
 * classpath, every lookup falls back to the UUID convention
 * (Bedrock UUIDs have an empty most-significant word).
 */
public final class PlatformDetector {

    /** Detected platform plus the Bedrock facts when known. */
    public record Info(Platform platform, String xuid, boolean linked) { }

    private static final Info JAVA = new Info(Platform.JAVA, null, false);

    /**
     * Every detect() passes through the synchronized resolveApi, so the Method fields written
     * there are visible to it.
     */
    private static volatile boolean resolved;
    private static Object apiInstance;
    private static Method getPlayer;
    private static Method isFloodgatePlayer;
    private static Method getXuid;
    private static Method isLinked;

    private PlatformDetector() { }

    public static Info detect(UUID uuid) {
        resolveApi();
        if (apiInstance != null) {
            try {
                Object fp = getPlayer.invoke(apiInstance, uuid);
                // A known player yields xuid and link state. Each lookup fails independently and
                // leaves its default.
                if (fp != null) {
                    String xuid = null; boolean linked = false;
                    try { xuid = (String) getXuid.invoke(fp); } catch (Throwable ignored) {}
                    try { linked = (boolean) isLinked.invoke(fp); } catch (Throwable ignored) {}
                    return new Info(Platform.BEDROCK, xuid, linked);
                }
                // The API flags the UUID without returning a player: Bedrock, with no xuid or link
                // state.
                if ((boolean) isFloodgatePlayer.invoke(apiInstance, uuid)) {
                    return new Info(Platform.BEDROCK, null, false);
                }
            } catch (Throwable ignored) {
                // fall through to the convention
            }
        }
        // Reached when the API is absent, recognises neither, or throws.
        return fromUuidConvention(uuid);
    }

    /** Bedrock UUIDs have an empty most-significant word. Pure. */
    static Info fromUuidConvention(UUID uuid) {
        // Example: a UUID whose high 64 bits are all zero is Bedrock; any nonzero high half is
        // Java.
        return uuid.getMostSignificantBits() == 0L ? new Info(Platform.BEDROCK, null, false) : JAVA;
    }

    // The Floodgate API is looked up reflectively at runtime and is simply absent
    // on Java-only installs.
    private static synchronized void resolveApi() {
        if (resolved) return;
        try {
            ClassLoader cl = PlatformDetector.class.getClassLoader();
            // initialize=false only tests presence, without running the class's static
            // initialisers.
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi", false, cl);
            apiInstance = api.getMethod("getInstance").invoke(null);
            getPlayer = api.getMethod("getPlayer", UUID.class);
            isFloodgatePlayer = api.getMethod("isFloodgatePlayer", UUID.class);
            Class<?> fp = Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer", false, cl);
            getXuid = fp.getMethod("getXuid");
            isLinked = fp.getMethod("isLinked");
            // Only mark resolved once the whole API was found; otherwise the next
            // call retries.
            resolved = apiInstance != null;
        } catch (Throwable ignored) {
            // Without Floodgate, this lookup fails again on every detect() call.
            apiInstance = null;
            // resolved stays false, so the next call tries again.
        }
    }
}
