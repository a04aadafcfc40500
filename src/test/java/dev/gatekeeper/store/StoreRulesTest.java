/*
 * Tests the storage helpers: atomic file replacement, confining configured paths to a folder, the
 * size-rotated join log, the audit log's ids and queries across a reopen, and the player store's
 * refusal of a malformed database. Each test works in its own temporary folder, so files from one
 * test never reach another.
 */
package dev.gatekeeper.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.gatekeeper.Actor;
import dev.gatekeeper.GkLog;
import dev.gatekeeper.config.ConfigException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreRulesTest {
    private static final GkLog LOG = GkLog.console();

    @TempDir
    Path dir;

    @Test
    void atomicWriteReplacesTheWholeFileAndLeavesNothingBeside() throws Exception {
        Path f = dir.resolve("a/b/data.json");
        // The longer first write, followed by a shorter one, shows the file is replaced whole: an
        // in-place overwrite would leave the tail of the first version behind.
        AtomicFiles.write(f, "a much longer first version".getBytes());
        AtomicFiles.write(f, "short".getBytes());
        assertArrayEquals("short".getBytes(), Files.readAllBytes(f));
        // Exactly one entry in the folder means no temporary or side file is left next to
        // data.json.
        try (Stream<Path> files = Files.list(f.getParent())) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void resolveInsideRefusesPathsThatLeaveTheFolder() throws Exception {
        assertEquals(dir.resolve("logs/audit.jsonl"), AtomicFiles.resolveInside(dir, "logs/../logs/audit.jsonl"));
        // A path that climbs above the folder, an absolute path, an empty string and "." are each
        // refused with ConfigException.
        for (String bad : new String[]{"a/../../players.json", dir.resolve("x").toString(), "", "."}) {
            assertThrows(ConfigException.class, () -> AtomicFiles.resolveInside(dir, bad), bad);
        }
    }

    @Test
    void joinLogRotatesBySizeAndKeepsTheConfiguredNumberOfFiles() throws Exception {
        Path f = dir.resolve("joinlog.jsonl");
        // Each entry is about 1 KB, so 200 appends write roughly 200 KB; the test then expects
        // exactly the two rotated files .1 and .2, matching the 2 given here, and no .3.
        JoinLog log = new JoinLog(f, true, 1, 2, LOG);
        JsonObject e = new JsonObject();
        e.addProperty("uuid", "u");
        e.addProperty("pad", "x".repeat(1000));
        for (int i = 0; i < 200; i++) log.append(e);
        assertTrue(Files.exists(dir.resolve("joinlog.jsonl.1")) && Files.exists(dir.resolve("joinlog.jsonl.2")));
        assertFalse(Files.exists(dir.resolve("joinlog.jsonl.3")));
        assertTrue(Files.size(f) < 64 * 1024);
        // The limit of 3 caps the result even though far more matching entries were written.
        assertEquals(3, log.query("u", 3).size());
        // A log built with false returns nothing, even for an unfiltered query.
        assertTrue(new JoinLog(dir.resolve("off.jsonl"), false, 1, 2, LOG).query(null, 5).isEmpty());
    }

    @Test
    void auditIdsKeepRisingAcrossRestartsAndUnreadableLinesAreSkipped() throws Exception {
        Path f = dir.resolve("audit.jsonl");
        AuditLog a = new AuditLog(f, 100, LOG);
        a.record(Actor.SYSTEM, "ONE", "t1", null);
        a.record(Actor.SYSTEM, "TWO", "t2", null);
        // A non-JSON line is appended after the first two records, and the reopened log must skip
        // it rather than fail.
        Files.writeString(f, "not json\n", java.nio.file.StandardOpenOption.APPEND);
        AuditLog b = new AuditLog(f, 100, LOG);
        b.record(Actor.SYSTEM, "THREE", "t1", null);
        // THREE gets id 3 after the reopen, so ids continue from the file, and it comes first in
        // the results.
        assertEquals(3, b.query(null, null, null, null, 10).get(0).get("id").getAsLong());
        assertEquals(2, b.query("t1", null, null, null, 10).size());
        // With 2 as the fourth argument, ONE comes first.
        assertEquals("ONE", b.query(null, null, null, 2L, 10).get(0).get("action").getAsString());
        // The lowercase "two" still finds the record logged as "TWO" by the system actor.
        assertEquals(1, b.query(null, "two", "system", null, 10).size());
    }

    @Test
    void aRecordWithoutUuidRejectsTheWholeDatabase() throws Exception {
        Path f = dir.resolve("players.json");
        Files.writeString(f, "{\"players\":[{\"uuid\":\"a\",\"status\":\"neutral\"},{\"status\":\"neutral\"}]}");
        // One record without a uuid makes open fail with IOException, even though the other record
        // is valid, and no backups folder is created for the refused file.
        assertThrows(IOException.class, () -> PlayerStore.open(f, 30, 5, LOG));
        assertFalse(Files.exists(dir.resolve("backups")));
    }
}
