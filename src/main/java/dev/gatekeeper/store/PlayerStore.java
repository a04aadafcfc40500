/*
 * Holds all player records in a map keyed by uuid, loaded once from a JSON file and saved back by
 * one background thread on a fixed delay. Callers go through tx, which marks the map dirty, or
 * read, which sees an unmodifiable view; both run under the instance lock. flush serializes a
 * snapshot under that lock but writes it outside, and a failed write leaves the store dirty for
 * the next attempt. Opening a readable existing file also makes a timestamped backup, and close
 * stops the saver before one last flush.
 */
package dev.gatekeeper.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gatekeeper.GkLog;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Source of truth for players. Reads and callbacks never touch
 * disk; a background task autosaves on a fixed interval instead of per-write —
 * at most one autosave interval of changes is lost on a hard crash.
 */
public final class PlayerStore implements AutoCloseable {
    /**
     * With HTML escaping off, characters such as < and & are written literally rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int FORMAT_VERSION = 1;

    private static final class Root {
        int version = FORMAT_VERSION;
        List<PlayerRecord> players = new ArrayList<>();
    }

    private final Path file;
    private final GkLog log;
    private final Map<String, PlayerRecord> players = new HashMap<>();
    /**
     * Set by every tx, cleared when a snapshot is taken, and set again if writing that snapshot
     * fails.
     */
    private boolean dirty;

    private final ScheduledExecutorService saver;
    private volatile boolean closed;

    private PlayerStore(Path file, GkLog log) {
        this.file = file;
        this.log = log;
        this.saver = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gatekeeper-save");
            // A daemon thread does not keep the JVM running by itself.
            t.setDaemon(true);
            return t;
        });
    }

    /** Loads the store and starts the autosave task. A corrupt file is a hard error. */
    public static PlayerStore open(Path file, int autosaveSeconds, int backupsToKeep, GkLog log)
            throws IOException {
        PlayerStore s = new PlayerStore(file, log);
        if (Files.exists(file)) {
            try {
                Root root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Root.class);
                if (root != null && root.players != null) {
                    for (PlayerRecord r : root.players) {
                        // A record missing uuid or status aborts the whole load; this IOException
                        // is not caught below, so it leaves open.
                        if (r == null || r.uuid == null || r.status == null) {
                            throw new IOException("record without uuid/status");
                        }
                        // Missing collections and platform are filled in, so later code need not
                        // handle null for these three fields.
                        if (r.fields == null) {
                            r.fields = new LinkedHashMap<>();
                        }
                        if (r.usernameHistory == null) {
                            r.usernameHistory = new ArrayList<>();
                        }
                        if (r.platform == null) {
                            r.platform = Platform.JAVA;
                        }
                        // A later record with the same uuid replaces an earlier one.
                        s.players.put(r.uuid, r);
                    }
                }
            } catch (JsonParseException e) {
                throw new IOException("Player database " + file
                        + " is corrupt and was left untouched: " + e.getMessage(), e);
            }
            // The backup is made only after the file parsed and every record passed the checks.
            s.backup(backupsToKeep);
        }
        // Delay and period are both autosaveSeconds, so the first save runs one interval after
        // opening; a non-positive value makes scheduleWithFixedDelay throw.
        s.saver.scheduleWithFixedDelay(s::flushQuietly,
                autosaveSeconds, autosaveSeconds, TimeUnit.SECONDS);
        log.info("Player database ready (" + s.players.size() + " players)");
        return s;
    }

    /** Whether the database file does not exist yet. */
    public boolean isFreshFileMissing() {
        return !Files.exists(file);
    }

    /** Runs a write transaction on the live map under the lock. */
    public synchronized <R> R tx(Function<Map<String, PlayerRecord>, R> fn) {
        // dirty is set even when fn changes nothing, but not when fn throws, because the exception
        // skips that line.
        R r = fn.apply(players);
        dirty = true;
        return r;
    }

    /** Read-only view access (do not retain the map). */
    public synchronized <R> R read(Function<Map<String, PlayerRecord>, R> fn) {
        // The unmodifiable wrapper is a view of the live map, so it reflects later changes and
        // must not be used after fn returns.
        return fn.apply(Collections.unmodifiableMap(players));
    }

    public synchronized int size() {
        return players.size();
    }

    /** Autosave never propagates — a failed save retries on the next tick. */
    public void flushQuietly() {
        try {
            flush();
        } catch (Exception e) {
            log.error("Saving the player database failed (will retry)", e);
        }
    }

    public void flush() throws IOException {
        byte[] data;
        synchronized (this) {
            if (!dirty) {
                return;
            }
            Root root = new Root();
            // The list holds the live record objects, but they are serialized before the lock is
            // released, so later tx calls cannot change what is written.
            root.players = new ArrayList<>(players.values());
            data = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
            dirty = false; // a failed write re-marks dirty in the catch below
        }
        // Writing outside the lock keeps tx and read callers from waiting on disk I/O; a tx during
        // the write sets dirty again and is saved next time.
        try {
            AtomicFiles.write(file, data);
        } catch (IOException e) {
            synchronized (this) {
                dirty = true;
            }
            throw e;
        }
    }

    /** Copies the file into backups/ (at most every 6h) and prunes old copies. */
    private void backup(int keep) {
        if (keep <= 0) {
            return;
        }
        try {
            Path dir = file.toAbsolutePath().getParent().resolve("backups");
            Files.createDirectories(dir);
            // For players.json the base is players, and copies are named
            // players-yyyyMMdd-HHmmss.json.
            String base = file.getFileName().toString().replaceAll("\\.json$", "");
            List<Path> existing = new ArrayList<>();
            try (Stream<Path> st = Files.list(dir)) {
                // The stamp is fixed-width, most significant part first, so name order is also
                // time order.
                st.filter(p -> p.getFileName().toString().startsWith(base + "-"))
                        .sorted().forEach(existing::add);
            }
            long sixHours = 6L * 60 * 60 * 1000;
            if (!existing.isEmpty()) {
                long newest = Files.getLastModifiedTime(existing.get(existing.size() - 1)).toMillis();
                // If the newest copy was modified 2 hours ago no copy is made; at 7 hours one is.
                if (System.currentTimeMillis() - newest < sixHours) {
                    return;
                }
            }
            String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Files.copy(file, dir.resolve(base + "-" + stamp + ".json"), StandardCopyOption.REPLACE_EXISTING);
            existing.add(dir.resolve(base + "-" + stamp + ".json"));
            // Deletes from the front, the oldest names; with keep 3, three copies plus the new one
            // lose the oldest.
            while (existing.size() > keep) {
                Files.deleteIfExists(existing.remove(0));
            }
        } catch (IOException e) {
            log.warn("Could not write a database backup: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // shutdown stops future autosaves; an autosave already running is waited for, so its older
        // snapshot cannot be written over the final flush.
        saver.shutdown();
        try {
            // Long.MAX_VALUE nanoseconds is about 292 years, so this in effect waits until a
            // running autosave finishes.
            saver.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            flush();
        } catch (IOException e) {
            log.error("Final save of the player database failed", e);
        }
    }
}
