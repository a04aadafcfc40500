/*
 * Keeps an audit trail: each recorded entry gets a rising id and a timestamp, is pushed onto a
 * bounded in-memory deque that queries read, and is appended as one JSON line to a file. The
 * constructor replays the existing file to refill the deque with its newest lines and to continue
 * ids after the highest one seen. record and query are synchronized, so after construction the
 * deque and the id counter are only touched under the instance lock.
 */
package dev.gatekeeper.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gatekeeper.Actor;
import dev.gatekeeper.GkLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Append-only audit trail. Every entry is one JSON line in the file and is
 * also kept in a bounded in-memory tail so queries are served without
 * rereading the whole file.
 */
public final class AuditLog {
    private static final Gson GSON = new Gson();

    private final Path file;
    private final GkLog log;
    private final int memoryCap;
    private final Deque<JsonObject> recent = new ArrayDeque<>();
    private long nextId = 1;

    public AuditLog(Path file, int memoryCap, GkLog log) throws IOException {
        this.file = file;
        this.log = log;
        // The tail holds at least 100 entries; a smaller or negative cap is raised to 100.
        this.memoryCap = Math.max(100, memoryCap);
        Files.createDirectories(file.toAbsolutePath().getParent());
        if (Files.exists(file)) {
            try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    try {
                        JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                        recent.addLast(o);
                        if (recent.size() > this.memoryCap) {
                            recent.removeFirst();
                        }
                        // The id counter comes from every line read, not only the kept ones, so
                        // ids 1 to 500 in the file make the next id 501.
                        nextId = Math.max(nextId, o.get("id").getAsLong() + 1);
                    } catch (RuntimeException e) {
                        log.warn("Skipping unreadable audit line");
                    }
                }
            }
        }
    }

    public synchronized void record(Actor actor, String action, String target, JsonObject details) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty("time", Instant.now().toString());
        o.addProperty("actor", actor.name());
        o.addProperty("actorType", actor.type());
        if (actor.ip() != null) {
            o.addProperty("ip", actor.ip());
        }
        o.addProperty("action", action);
        if (target != null) {
            o.addProperty("target", target);
        }
        // A null details argument becomes an empty object, so every entry has a details key.
        o.add("details", details == null ? new JsonObject() : details);

        recent.addLast(o);
        if (recent.size() > memoryCap) {
            recent.removeFirst();
        }

        // A failed append is only logged: the entry stays in the memory tail and its id stays
        // used, so queries can still return it.
        try {
            Files.writeString(file, GSON.toJson(o) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error("AUDIT WRITE FAILED for action " + action + " on " + target, e);
        }
    }

    /**
     * Newest-first query over the in-memory tail.
     *
     * @param beforeId paginate: only entries with id &lt; beforeId
     */
    public synchronized List<JsonObject> query(String target, String action, String actor, Long beforeId, int limit) {
        List<JsonObject> out = new ArrayList<>();
        // Walks from newest to oldest and stops once limit matches are collected, so results are
        // newest first and a limit of 0 or less gives an empty list.
        Iterator<JsonObject> it = recent.descendingIterator();
        while (it.hasNext() && out.size() < limit) {
            JsonObject o = it.next();
            // To get the next older page, pass the smallest id of the previous page; entries older
            // than the tail are never reached.
            if (beforeId != null && o.get("id").getAsLong() >= beforeId) {
                continue;
            }
            if (target != null && !target.equals(str(o, "target"))) {
                continue;
            }
            // Action matching ignores case, while target and actor must match exactly.
            if (action != null && !action.equalsIgnoreCase(str(o, "action"))) {
                continue;
            }
            if (actor != null && !actor.equals(str(o, "actor"))) {
                continue;
            }
            // Callers get copies, so changing a result cannot alter the stored tail.
            out.add(o.deepCopy());
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : null;
    }
}
