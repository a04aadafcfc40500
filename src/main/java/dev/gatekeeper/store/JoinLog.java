/*
 * Appends join-attempt entries as JSON lines to a file when enabled, keeping the file's byte size
 * in memory to decide when to rotate without asking the disk. Once that size reaches the limit,
 * the next append first shifts the numbered copies up by one and starts a fresh file. Queries read
 * only the current file. When disabled, append does nothing and query returns an empty list.
 */
package dev.gatekeeper.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gatekeeper.GkLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Optional append-only log of join attempts, rotated by size:
 * the file becomes file.1 ... file.N, oldest dropped.
 */
public final class JoinLog {
    private static final Gson GSON = new Gson();

    private final Path file;
    private final long maxBytes;
    private final int keepFiles;
    private final boolean enabled;
    private final GkLog log;

    private long size;

    public JoinLog(Path file, boolean enabled, long maxBytes, int keepFiles, GkLog log) throws IOException {
        this.file = file;
        this.enabled = enabled;
        // The rotation threshold is at least 64 KiB, and a negative keepFiles counts as zero.
        this.maxBytes = Math.max(64 * 1024, maxBytes);
        this.keepFiles = Math.max(0, keepFiles);
        this.log = log;
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Starting from the existing file's size makes rotation count data written by earlier
        // runs.
        this.size = Files.exists(file) ? Files.size(file) : 0L;
    }

    public synchronized void append(JsonObject entry) {
        if (!enabled) {
            return;
        }
        try {
            // Size is checked before writing, so a file can pass maxBytes by up to one line before
            // the next append rotates it.
            if (size >= maxBytes) {
                rotate();
            }
            byte[] line = (GSON.toJson(entry) + "\n").getBytes(StandardCharsets.UTF_8);
            Files.write(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            size += line.length;
        } catch (IOException e) {
            log.error("Could not write the join log", e);
        }
    }

    private void rotate() throws IOException {
        // With no rotated copies kept, the full file is simply deleted.
        if (keepFiles == 0) {
            Files.deleteIfExists(file);
            size = 0;
            return;
        }
        // With keepFiles 3: file.3 is deleted, file.2 becomes file.3, file.1 becomes file.2, and
        // the current file becomes file.1.
        Files.deleteIfExists(Path.of(file + "." + keepFiles));
        for (int i = keepFiles - 1; i >= 1; i--) {
            Path from = Path.of(file + "." + i);
            if (Files.exists(from)) {
                Files.move(from, Path.of(file + "." + (i + 1)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (Files.exists(file)) {
            Files.move(file, Path.of(file + ".1"), StandardCopyOption.REPLACE_EXISTING);
        }
        size = 0;
    }

    /** Reads the current (unrotated) log, newest first, with an optional uuid filter. */
    public synchronized List<JsonObject> query(String uuid, int limit) {
        List<JsonObject> all = new ArrayList<>();
        if (!enabled || !Files.exists(file)) {
            return all;
        }
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    // When filtering, lines without a uuid key are skipped, and unparseable lines
                    // are dropped without a log message.
                    if (uuid == null || (o.has("uuid") && uuid.equals(o.get("uuid").getAsString()))) {
                        all.add(o);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException e) {
            log.error("Could not read the join log", e);
        }
        // The file is read oldest first, so it is reversed to newest first before the limit cuts
        // it.
        Collections.reverse(all);
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }
}
