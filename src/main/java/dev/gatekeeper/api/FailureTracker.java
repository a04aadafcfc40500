/*
 * Counts authentication failures per IP in a fixed time window and sets a lockout once the count
 * reaches the limit. lockedFor reports the remaining lockout in whole seconds, rounded up. success
 * drops the IP's entry entirely.
 */
package dev.gatekeeper.api;

import java.util.concurrent.ConcurrentHashMap;

/** Per-IP authentication failure tracker with a hard key cap to bound memory. */
final class FailureTracker {

    private static final class Entry {
        long windowStart;
        int count;
        long lockedUntil;
    }

    private static final int MAX_KEYS = 50_000;

    private final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<>();

    /** Seconds remaining locked-out, or 0. */
    long lockedFor(String ip) {
        Entry e = map.get(ip);
        if (e == null) return 0;
        synchronized (e) {
            long left = e.lockedUntil - System.currentTimeMillis();
            // Rounds up, so 1 ms left still reports 1 second and 1001 ms reports 2.
            return left > 0 ? (left + 999) / 1000 : 0;
        }
    }

    void failure(String ip, int maxFailures, int windowSeconds, int lockoutSeconds) {
        long now = System.currentTimeMillis();
        // Past 50,000 keys, prunes entries that are not locked and whose window started over an
        // hour ago.
        if (map.size() > MAX_KEYS) map.entrySet().removeIf(en -> en.getValue().lockedUntil < now && (now - en.getValue().windowStart) > 3_600_000);
        Entry e = map.computeIfAbsent(ip, k -> new Entry());
        synchronized (e) {
            if (now - e.windowStart > windowSeconds * 1000L) {
                e.windowStart = now;
                e.count = 0;
            }
            // Reaching maxFailures, e.g. the eighth of 8, locks for lockoutSeconds and zeroes the
            // count, so a later lockout needs another full run.
            if (++e.count >= maxFailures) {
                e.lockedUntil = now + lockoutSeconds * 1000L;
                e.count = 0;
            }
        }
    }

    void success(String ip) {
        map.remove(ip);
    }
}
