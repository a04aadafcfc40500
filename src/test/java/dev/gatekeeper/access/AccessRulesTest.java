package dev.gatekeeper.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.gatekeeper.Actor;
import dev.gatekeeper.ApiException;
import dev.gatekeeper.GkLog;
import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.store.AuditLog;
import dev.gatekeeper.store.JoinLog;
import dev.gatekeeper.store.PlayerStore;
import dev.gatekeeper.text.ScreenRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessRulesTest {
    private static final GkLog LOG = GkLog.console();
    private static final UUID ID = UUID.fromString("11111111-2222-3333-4444-555555555555");

    @TempDir
    Path dir;

    @Test
    void namesAndReasonsAreCleaned() {
        assertEquals("Bob", AccessService.cleanName("B\u0000ob"));
        assertEquals(32, AccessService.cleanName("x".repeat(40)).length());
        assertEquals("unknown", AccessService.cleanName("\n"));
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", PlayerService.parseUuid("0123456789ABCDEF0123456789ABCDEF"));
        assertNull(PlayerService.parseUuid("0123-4567"));
        assertEquals("a b", PlayerService.cleanReason(" a\tb "));
        assertNull(PlayerService.cleanReason(" \n "));
        assertThrows(ApiException.class, () -> PlayerService.cleanReason("r".repeat(257)));
    }

    @Test
    void nameHistoryKeepsTheCurrentNameAndDropsTheLeastRecentlySeen() throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("config.json"), "{\"join\":{\"maxNameHistory\":2}}");
        ConfigManager cm = ConfigManager.load(dir, LOG);
        PlayerStore store = PlayerStore.open(dir.resolve("players.json"), 30, 0, LOG);
        FieldRegistry fields = FieldRegistry.load(dir.resolve("fields.json"), LOG);
        AccessService access = new AccessService(cm, store, new JoinLog(dir.resolve("j.jsonl"), true, 1, 1, LOG),
                new ScreenRenderer(fields));
        for (String name : new String[]{"One", "Two", "One", "Three"}) {
            access.onLoginAttempt(new LoginRequest(ID, name, Platform.JAVA, null, null));
            Thread.sleep(2);
        }
        PlayerService players = new PlayerService(cm, store, fields, new AuditLog(dir.resolve("a.jsonl"), 100, LOG));
        assertEquals(List.of("One", "Three"), players.find("Three").usernameHistory.stream().map(n -> n.name).toList());
        assertEquals(4, players.find(ID.toString()).deniedAttempts);
        store.close();
    }

    @Test
    void lookupsPreferTheCurrentNameAndQueriesPageInAFixedOrder() throws Exception {
        ConfigManager cm = ConfigManager.load(dir, LOG);
        PlayerStore store = PlayerStore.open(dir.resolve("players.json"), 30, 0, LOG);
        PlayerService players = new PlayerService(cm, store, FieldRegistry.load(dir.resolve("fields.json"), LOG),
                new AuditLog(dir.resolve("a.jsonl"), 100, LOG));
        Actor admin = new Actor("admin", "TEST", null);
        players.create(ID.toString(), "Sam", "whitelisted", null, admin);
        players.create("21111111-2222-3333-4444-555555555555", "Max", "banned", null, admin);
        players.create("31111111-2222-3333-4444-555555555555", "Ann", "neutral", null, admin);
        store.tx(m -> m.get(ID.toString()).usernameHistory.add(new dev.gatekeeper.model.NameEntry("Max", 1)));
        assertEquals("Max", players.find("max").username);
        PlayerService.Page p = players.query(new PlayerQuery(null, null, null, "username", false, 1, 1, false));
        assertEquals(3, p.total());
        assertEquals("Max", p.items().get(0).username);
        assertEquals(List.of("Ann", "Sam"), players.query(new PlayerQuery(null, null, null, "username", false, 5, 0, true))
                .items().stream().map(r -> r.username).toList());
        assertEquals(1, players.query(new PlayerQuery("2111", null, null, null, true, 5, 0, false)).total());
        store.close();
    }
}
