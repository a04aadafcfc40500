package dev.gatekeeper.api;

import java.util.concurrent.ConcurrentHashMap;

/** Simple fixed-window per-key rate limiter with a hard key cap (memory bound under abuse). */
final class RateLimiter {

    private static final int MAX_KEYS = 50_000;

    private final ConcurrentHashMap<String, long[]> windows = new ConcurrentHashMap<>(); // [windowStart, count]

    /** @return 0 if allowed, else seconds to wait before retry */
    long check(String key, int limitPerMinute) {
        long now = System.currentTimeMillis();
        // Once over the cap, drops only keys whose minute has already expired. Those would be
        // reset on their next use anyway.
        if (windows.size() > MAX_KEYS) windows.entrySet().removeIf(e -> now - e.getValue()[0] >= 60_000);
        long[] w = windows.computeIfAbsent(key, k -> new long[]{now, 0});
        synchronized (w) {
            if (now - w[0] >= 60_000) {
                w[0] = now;
                w[1] = 0;
            }
            if (w[1] >= limitPerMinute) {
                // Seconds left in the window, rounded up, never below 1. For example, 59,500 ms
                // into the window leaves 500 ms, which reports 1.
                return Math.max(1, (60_000 - (now - w[0]) + 999) / 1000);
            }
            w[1]++;
            return 0;
        }
    }
}
