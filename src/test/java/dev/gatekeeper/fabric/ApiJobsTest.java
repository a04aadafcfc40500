package dev.gatekeeper.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP API jobs, served by the mod as the stand-in server starts it. */
class ApiJobsTest {
    static final String ALICE = ServerJobsTest.ALICE;
    static final String BOB = ServerJobsTest.BOB;

    @TempDir
    Path dir;

    private static JsonObject json(HttpResponse<String> r) {
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static String code(HttpResponse<String> r) {
        return json(r).getAsJsonObject("error").get("code").getAsString();
    }

    @Test
    void publicApiShowsOnlyListedPlayersPublicFieldsAndExposedProperties() throws Exception {
        String cfg = "{\"api\":{\"port\":0,\"corsAllowedOrigins\":[\"https://site.example\"],"
                + "\"publicApi\":{\"expose\":{\"firstSeen\":false,\"joinCount\":true}}}}";
        try (TestServer s = TestServer.start(dir, cfg)) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            s.run("gatekeeper add " + BOB + " Bob banned");
            s.run("gatekeeper set Alice bio Builder");
            s.run("gatekeeper set Alice email alice@example.org");

            HttpResponse<String> r = s.http("GET", "/api/v1/health", null, "Origin", "https://site.example");
            assertEquals("ok", json(r).get("status").getAsString());
            assertEquals("https://site.example", r.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
            assertEquals("public, max-age=10", r.headers().firstValue("Cache-Control").orElseThrow());
            assertEquals("[{\"id\":\"whitelisted\",\"label\":\"Whitelisted\"},{\"id\":\"neutral\",\"label\":\"Neutral\"}]",
                    json(s.http("GET", "/api/v1/statuses", null)).get("statuses").toString());
            assertEquals("[{\"key\":\"bio\",\"label\":\"Bio\",\"type\":\"text\"}]",
                    json(s.http("GET", "/api/v1/fields", null)).get("fields").toString());

            JsonObject page = json(s.http("GET", "/api/v1/players?sort=username&limit=500", null));
            assertEquals(1, page.get("total").getAsInt());
            assertEquals(100, page.get("limit").getAsInt());
            JsonObject alice = page.getAsJsonArray("players").get(0).getAsJsonObject();
            assertEquals("Alice", alice.get("username").getAsString());
            assertFalse(alice.has("firstSeen"));
            assertEquals(0, alice.get("joins").getAsInt());
            assertEquals(0, json(s.http("GET", "/api/v1/players?status=banned", null)).get("total").getAsInt());
            assertEquals(0, json(s.http("GET", "/api/v1/players?q=example.org", null)).get("total").getAsInt());
            assertEquals(1, json(s.http("GET", "/api/v1/players?platform=java&q=builder", null)).get("total").getAsInt());
            assertEquals("invalid_query", code(s.http("GET", "/api/v1/players?sort=joinAttempts", null)));

            JsonObject detail = json(s.http("GET", "/api/v1/players/alice", null));
            assertEquals("{\"bio\":\"Builder\"}", detail.get("fields").toString());
            assertEquals(404, s.http("GET", "/api/v1/players/Bob", null).statusCode());
            assertEquals(405, s.http("POST", "/api/v1/players", "{}").statusCode());
        }
    }

    @Test
    void publicApiAnswers429WithRetryAfterPastItsRate() throws Exception {
        try (TestServer s = TestServer.start(dir, "{\"api\":{\"port\":0,\"publicApi\":{\"requestsPerMinute\":2}}}")) {
            s.http("GET", "/api/v1/health", null);
            s.http("GET", "/api/v1/health", null);
            HttpResponse<String> r = s.http("GET", "/api/v1/health", null);
            assertEquals(429, r.statusCode());
            assertTrue(Long.parseLong(r.headers().firstValue("Retry-After").orElseThrow()) > 0);
            assertEquals("no-store", r.headers().firstValue("Cache-Control").orElseThrow());
        }
    }

    @Test
    void adminApiNeedsTheTokenAndLocksOutRepeatedFailures() throws Exception {
        String cfg = "{\"api\":{\"port\":0,\"adminApi\":{\"token\":\"" + TestServer.TOKEN + "\",\"maxAuthFailures\":2}}}";
        try (TestServer s = TestServer.start(dir, cfg)) {
            assertEquals(200, s.admin("GET", "/statuses", null).statusCode());
            HttpResponse<String> r = s.http("GET", "/api/v1/admin/statuses", null, "Authorization", "Bearer wrong");
            assertEquals(401, r.statusCode());
            assertEquals("Bearer", r.headers().firstValue("WWW-Authenticate").orElseThrow());
            assertEquals(401, s.http("GET", "/api/v1/admin/statuses", null).statusCode());
            r = s.admin("GET", "/statuses", null);
            assertEquals(429, r.statusCode());
            assertEquals("locked_out", code(r));
        }
        try (TestServer s = TestServer.start(dir.resolve("short"), "{\"api\":{\"port\":0,\"adminApi\":{\"token\":\"too-short\"}}}")) {
            assertEquals(404, s.http("GET", "/api/v1/admin/statuses", null, "Authorization", "Bearer too-short").statusCode());
        }
    }

    @Test
    void adminPlayersAreCreatedReadChangedAndDeleted() throws Exception {
        String cfg = "{\"api\":{\"port\":0,\"maxBodyBytes\":1024,\"adminApi\":{\"token\":\"" + TestServer.TOKEN + "\"}}}";
        try (TestServer s = TestServer.start(dir, cfg)) {
            HttpResponse<String> r = s.admin("POST", "/players", "{\"uuid\":\"" + ALICE + "\",\"username\":\"Alice\",\"status\":\"whitelisted\",\"platform\":\"bedrock\"}");
            assertEquals(201, r.statusCode());
            assertEquals("bedrock", json(r).get("platform").getAsString());
            assertEquals("admin-api:ci", s.core().audit.query(ALICE, "PLAYER_CREATE", null, null, 1).get(0).get("actor").getAsString());
            assertEquals(409, s.admin("POST", "/players", "{\"uuid\":\"" + ALICE + "\",\"username\":\"A\"}").statusCode());
            assertEquals(415, s.http("POST", "/api/v1/admin/players", "{}", "Authorization", "Bearer " + TestServer.TOKEN).statusCode());
            assertEquals(413, s.admin("POST", "/players", "{\"x\":\"" + "a".repeat(2000) + "\"}").statusCode());
            assertEquals("invalid_json", code(s.admin("POST", "/players", "{nope")));
            assertEquals("invalid_body", code(s.admin("POST", "/players", "{\"uuid\":5}")));

            s.run("connect Alice " + ALICE);
            r = s.admin("PUT", "/players/Alice/status", "{\"status\":\"banned\",\"reason\":\"spam\"}");
            assertEquals("banned", json(r).getAsJsonObject("status").get("id").getAsString());
            s.run("");
            assertNull(s.server.getPlayerList().getPlayer(UUID.fromString(ALICE)), "kicked");
            r = s.admin("PATCH", "/players/" + ALICE + "/fields", "{\"email\":\"a@example.org\",\"bio\":null}");
            assertEquals("a@example.org", json(r).getAsJsonObject("fields").get("email").getAsString());
            assertEquals("invalid_value", code(s.admin("PATCH", "/players/Alice/fields", "{\"phone\":\"12\"}")));
            assertEquals("Alice", json(s.admin("GET", "/players/" + ALICE, null)).get("username").getAsString());
            assertEquals("ALLOWED", json(s.admin("GET", "/players/Alice/joinlog", null)).getAsJsonArray("entries")
                    .get(0).getAsJsonObject().get("result").getAsString());
            assertEquals(1, json(s.admin("GET", "/players?q=alice", null)).get("total").getAsInt());
            assertEquals(ALICE, json(s.admin("DELETE", "/players/Alice", null)).get("deleted").getAsString());
            assertEquals(404, s.admin("GET", "/players/Alice", null).statusCode());
        }
    }

    @Test
    void adminFieldDefinitionsAreValidatedAndSaved() throws Exception {
        try (TestServer s = TestServer.start(dir, TestServer.API)) {
            HttpResponse<String> r = s.admin("POST", "/fields", "{\"key\":\"team\",\"type\":\"ENUM\",\"visibility\":\"PUBLIC\",\"allowedValues\":[\"red\",\"blue\"]}");
            assertEquals(201, r.statusCode());
            assertTrue(Files.readString(s.file("fields.json")).contains("\"team\""));
            assertEquals("invalid_field", code(s.admin("POST", "/fields", "{\"key\":\"rank\",\"type\":\"ENUM\"}")));
            assertEquals(409, s.admin("POST", "/fields", "{\"key\":\"team\"}").statusCode());
            r = s.admin("PUT", "/fields/team", "{\"label\":\"Team\",\"type\":\"STRING\",\"visibility\":\"PRIVATE\"}");
            assertEquals("private", json(r).get("visibility").getAsString());
            assertEquals("Team", json(s.admin("GET", "/fields/team", null)).get("label").getAsString());
            s.run("gatekeeper add " + ALICE + " Alice");
            s.run("gatekeeper set Alice team red");
            assertEquals(1, json(s.admin("DELETE", "/fields/team?purge=true", null)).get("purgedValues").getAsInt());
            assertEquals(404, s.admin("GET", "/fields/team", null).statusCode());
            assertEquals(List.of("FIELD_DELETE", "FIELD_UPDATE", "FIELD_CREATE"), s.core().audit.query("team", null, null, null, 9)
                    .stream().map(e -> e.get("action").getAsString()).toList());
        }
    }

    @Test
    void adminStatusesAuditJoinLogAndReloadApplyTheirFilters() throws Exception {
        try (TestServer s = TestServer.start(dir, TestServer.API)) {
            assertTrue(json(s.admin("GET", "/statuses", null)).get("statuses").toString()
                    .contains("{\"id\":\"banned\",\"label\":\"Banned\",\"allowJoin\":false,\"listedPublicly\":false,\"screen\":\"banned\"}"));
            s.run("gatekeeper add " + ALICE + " Alice");
            s.run("gatekeeper add " + BOB + " Bob");
            s.run("gatekeeper status Bob banned");
            s.run("connect Alice " + ALICE);
            s.run("connect Bob " + BOB);
            assertEquals(1, json(s.admin("GET", "/audit?target=" + BOB + "&action=player_create", null)).getAsJsonArray("entries").size());
            assertEquals(2, json(s.admin("GET", "/audit?actor=Server&before=3", null)).getAsJsonArray("entries").size());
            assertEquals(1, json(s.admin("GET", "/audit?limit=1", null)).getAsJsonArray("entries").size());
            assertEquals("invalid_query", code(s.admin("GET", "/audit?before=x", null)));
            assertEquals("Bob", json(s.admin("GET", "/joinlog?uuid=" + BOB.replace("-", ""), null)).getAsJsonArray("entries")
                    .get(0).getAsJsonObject().get("username").getAsString());
            assertEquals(2, json(s.admin("GET", "/joinlog", null)).getAsJsonArray("entries").size());
            assertEquals("invalid_query", code(s.admin("GET", "/joinlog?uuid=nope", null)));

            Files.writeString(s.file("messages.json"), "{\"dateFormat\":\"nope {\"}");
            assertEquals("reload_failed", code(s.admin("POST", "/reload", "{}")));
            Files.writeString(s.file("config.json"), "{\"serverName\":\"Castle\",\"api\":{\"port\":0,\"adminApi\":{\"token\":\"" + TestServer.TOKEN + "\"}}}");
            Files.delete(s.file("messages.json"));
            Files.writeString(s.file("messages.json"), "{}");
            assertTrue(json(s.admin("POST", "/reload", "{}")).get("reloaded").getAsBoolean());
            assertEquals("Castle", s.core().config.config().serverName);
            assertEquals("admin-api:ci", s.core().audit.query(null, "CONFIG_RELOAD", null, null, 1).get(0).get("actor").getAsString());
        }
    }
}
