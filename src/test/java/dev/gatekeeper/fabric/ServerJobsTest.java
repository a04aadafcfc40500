package dev.gatekeeper.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console jobs, each run through the stand-in server with the mod loaded. */
class ServerJobsTest {
    static final String ALICE = "11111111-2222-3333-4444-555555555555";
    static final String BOB = "22222222-2222-3333-4444-555555555555";
    static final String OFF = "{\"api\":{\"enabled\":false}}";

    @TempDir
    Path dir;

    private static JsonObject lastAudit(TestServer s, String action) {
        return s.core().audit.query(null, action, null, null, 1).get(0);
    }

    @Test
    void startCreatesTheConfigFilesWithAFreshTokenAndActivates() throws Exception {
        try (TestServer s = TestServer.start(dir, null)) {
            JsonObject cfg = JsonParser.parseString(Files.readString(s.file("config.json"))).getAsJsonObject();
            assertEquals(43, cfg.getAsJsonObject("api").getAsJsonObject("adminApi").get("token").getAsString().length());
            assertTrue(Files.exists(s.file("messages.json")) && Files.exists(s.file("fields.json")));
            assertNotNull(s.core());
        }
    }

    @Test
    void invalidConfigLeavesTheCoreOffAndDeniesEveryLogin() throws Exception {
        try (TestServer s = TestServer.start(dir, "{\"statuses\": []}")) {
            assertNull(s.core());
            assertTrue(s.run("connect Alice " + ALICE).contains("Alice was disconnected: The access system is unavailable"));
            assertTrue(s.run("gatekeeper statuses").contains("Gatekeeper is not running."));
        }
    }

    @Test
    void firstStartImportsTheVanillaWhitelist() throws Exception {
        Files.writeString(dir.resolve("whitelist.json"),
                "[{\"uuid\":\"" + ALICE + "\",\"name\":\"Alice\"},{\"uuid\":\"nope\",\"name\":\"Bad\"}]");
        try (TestServer s = TestServer.start(dir, OFF)) {
            assertTrue(s.run("connect Alice " + ALICE).contains("Alice joined the game"));
            assertEquals(1, lastAudit(s, "IMPORT_WHITELIST").getAsJsonObject("details").get("count").getAsInt());
        }
    }

    @Test
    void loginGateRecordsUnknownPlayersAndShowsTheScreenOfTheirStatus() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            String out = s.run("connect Alice " + ALICE + " 10.1.2.3");
            assertTrue(out.contains("Alice was disconnected: Not approved yet"));
            assertTrue(out.contains("Hi Alice!") && out.contains("approved list for Minecraft Server")
                    && out.contains("Attempt #1 - " + ALICE));
            assertEquals("neutral", s.core().players.find(ALICE).status);
            MutableComponent screen = (MutableComponent) s.server.getPlayerList()
                    .canPlayerLogin(null, new NameAndId(UUID.fromString(BOB), "Bob"));
            assertEquals(new Style(TextColor.fromRgb(0xFFFF55), true, false, false, false, false),
                    ((MutableComponent) screen.getSiblings().get(0)).getStyle());
            s.run("gatekeeper status Alice whitelisted");
            assertTrue(s.run("connect Alice " + ALICE).contains("Alice joined the game"));
            s.run("leave Alice");
            s.run("gatekeeper status Alice banned griefing");
            out = s.run("connect Alice " + ALICE);
            assertTrue(out.contains("You are banned") && out.contains("Reason: griefing") && out.contains("Since 20"));
            List<JsonObject> log = s.core().joinLog.query(ALICE, 10);
            assertEquals(List.of("DENIED", "ALLOWED", "DENIED"), log.stream().map(o -> o.get("result").getAsString()).toList());
            assertFalse(log.get(2).has("ip"));
        }
    }

    @Test
    void recordCapsStillDenyButStoreNothingAndTheIpIsLoggedOnlyWhenAsked() throws Exception {
        try (TestServer s = TestServer.start(dir, "{\"api\":{\"enabled\":false},\"join\":{\"maxRecords\":1,\"recordIp\":true}}")) {
            s.run("connect Alice " + ALICE + " 10.1.2.3");
            assertTrue(s.run("connect Bob " + BOB).contains("Bob was disconnected: Not approved yet"));
            assertNull(s.core().players.find(BOB));
            assertEquals("10.1.2.3", s.core().joinLog.query(ALICE, 1).get(0).get("ip").getAsString());
        }
        try (TestServer s = TestServer.start(dir.resolve("flood"), "{\"api\":{\"enabled\":false},\"join\":{\"maxNewRecordsPerMinute\":1}}")) {
            s.run("connect Alice " + ALICE);
            assertTrue(s.run("connect Bob " + BOB).contains("Bob was disconnected"));
            assertNull(s.core().players.find(BOB));
        }
    }

    @Test
    void bedrockPlayersAreDetectedAndGetTheBedrockOverlay() throws Exception {
        String messages = "{\"screens\":{\"neutral\":{\"title\":\"Java screen\",\"bedrock\":{\"title\":\"Bedrock screen for {username}\"}}}}";
        try (TestServer s = TestServer.start(dir, OFF, messages)) {
            assertTrue(s.run("connect Steve 33333333-2222-3333-4444-555555555555 10.0.0.9 2535400000001")
                    .contains("Steve was disconnected: Bedrock screen for Steve"));
            PlayerRecord r = s.core().players.find("Steve");
            assertEquals(Platform.BEDROCK, r.platform);
            assertEquals("2535400000001", r.xuid);
            assertTrue(s.run("connect Pocket 00000000-0000-0000-0009-01f64f65c7c1").contains("Bedrock screen for Pocket"));
            assertTrue(s.run("connect Jay " + ALICE).contains("Jay was disconnected: Java screen"));
        }
    }

    @Test
    void joinRecheckCountsAllowedJoinsAndDisconnectsOthers() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            s.run("connect Alice " + ALICE);
            PlayerRecord r = s.core().players.find(ALICE);
            assertEquals(1, r.joins);
            assertTrue(r.lastJoin > 0);
            // A player reaching JOIN with no record behind them is sent away.
            ServerPlayer p = new ServerPlayer(s.server, new GameProfile(UUID.fromString(BOB), "Bob"));
            s.server.getPlayerList().placeNewPlayer(p);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, null, s.server);
            assertNull(s.server.getPlayerList().getPlayer(p.getUUID()));
        }
    }

    @Test
    void statusChangeKicksAnOnlinePlayerUnlessTurnedOff() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            s.run("connect Alice " + ALICE);
            String out = s.run("gatekeeper status Alice banned cheating");
            assertTrue(out.contains("Alice was disconnected: You are banned") && out.contains("Reason: cheating"));
        }
        try (TestServer s = TestServer.start(dir.resolve("off"), "{\"api\":{\"enabled\":false},\"join\":{\"kickOnStatusChange\":false}}")) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            s.run("connect Alice " + ALICE);
            s.run("gatekeeper status Alice banned");
            assertNotNull(s.server.getPlayerList().getPlayer(UUID.fromString(ALICE)));
        }
    }

    @Test
    void statusCommandSetsTheStatusAndAuditsIt() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice");
            assertEquals("Alice is now 'whitelisted'.", s.run("gatekeeper status Alice whitelisted trusted builder").strip());
            JsonObject e = lastAudit(s, "STATUS_CHANGE");
            assertEquals("Server", e.get("actor").getAsString());
            assertEquals("neutral", e.getAsJsonObject("details").get("from").getAsString());
            assertEquals("trusted builder", e.getAsJsonObject("details").get("reason").getAsString());
            assertTrue(s.run("gatekeeper status Alice royal").contains("Unknown status. Valid: [whitelisted, neutral, banned]"));
            assertTrue(s.run("gatekeeper status Nobody banned").contains("No such player"));
        }
    }

    @Test
    void addPreRegistersAPlayerOnce() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            assertEquals("Added Bob as 'neutral'.", s.run("gatekeeper add " + BOB.replace("-", "") + " Bob").strip());
            assertTrue(s.run("gatekeeper add " + BOB + " Bobby").contains("A record for this UUID already exists"));
            assertTrue(s.run("gatekeeper add not-a-uuid Carl").contains("uuid must be a valid UUID"));
            assertTrue(s.run("gatekeeper info Bob").contains("last seen -"));
        }
    }

    @Test
    void infoFindsAPlayerByAPastName() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("connect Alice " + ALICE);
            s.run("connect Alicia " + ALICE);
            s.run("gatekeeper set Alicia bio Builds castles");
            String out = s.run("gatekeeper info Alice");
            assertTrue(out.startsWith("Alicia  " + ALICE + "  [java]"));
            assertTrue(out.contains("Status: neutral") && out.contains("Attempts 2 (denied 2), joins 0"));
            assertTrue(out.contains("Names: Alice, Alicia") && out.contains("  bio = Builds castles"));
            // Bob took the name Alice after her rename, so he is its most recent user.
            s.run("connect Alice " + BOB);
            Thread.sleep(2);
            s.run("connect Bobby " + BOB);
            Thread.sleep(2);
            s.run("connect Alicia " + ALICE);
            assertTrue(s.run("gatekeeper info Alice").startsWith("Bobby  " + BOB));
        }
    }

    @Test
    void deleteRemovesTheRecordAndAuditsIt() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + BOB + " Bob");
            assertEquals("Deleted Bob (" + BOB + ").", s.run("gatekeeper delete Bob").strip());
            assertNull(s.core().players.find(BOB));
            assertEquals(BOB, lastAudit(s, "PLAYER_DELETE").get("target").getAsString());
        }
    }

    @Test
    void listCountsMatchesAndRefusesOneCharacterQueries() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice");
            s.run("gatekeeper add " + BOB + " Bob");
            assertTrue(s.run("gatekeeper list").startsWith("2 match(es):"));
            assertEquals(List.of("1 match(es):", "  Alice - neutral - " + ALICE), s.run("gatekeeper list ali").lines().toList());
            assertTrue(s.run("gatekeeper list a").contains("Query must be at least 2 characters"));
        }
    }

    @Test
    void setAndClearValidateByTypeAndRedactPrivateValues() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice");
            assertTrue(s.run("gatekeeper set Alice email not-an-email").contains("Field 'email' is not a valid email address"));
            assertEquals("Set email for Alice.", s.run("gatekeeper set Alice email alice@example.org").strip());
            JsonObject change = lastAudit(s, "FIELDS_EDIT").getAsJsonObject("details").getAsJsonObject("changed").getAsJsonObject("email");
            assertEquals("[redacted]", change.get("new").getAsString());
            s.run("gatekeeper set Alice bio Hello");
            assertEquals("Hello", lastAudit(s, "FIELDS_EDIT").getAsJsonObject("details")
                    .getAsJsonObject("changed").getAsJsonObject("bio").get("new").getAsString());
            assertEquals("Cleared email for Alice.", s.run("gatekeeper clear Alice email").strip());
            assertFalse(s.core().players.find(ALICE).fields.containsKey("email"));
            assertTrue(s.run("gatekeeper set Alice shoe 42").contains("No field is defined with key 'shoe'"));
        }
    }

    @Test
    void fieldDefinitionsAreCreatedChangedAndDeletedWithPurge() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            assertEquals("Created field 'discord' (public).", s.run("gatekeeper fields create discord string public Discord tag").strip());
            assertTrue(Files.readString(s.file("fields.json")).contains("\"Discord tag\""));
            assertTrue(s.run("gatekeeper fields list").contains("discord - string - public - Discord tag"));
            assertEquals("Field 'discord' is now private.", s.run("gatekeeper fields visibility discord private").strip());
            assertEquals("PRIVATE", lastAudit(s, "FIELD_UPDATE").getAsJsonObject("details").get("visibilityAfter").getAsString());
            s.run("gatekeeper add " + ALICE + " Alice");
            s.run("gatekeeper set Alice discord alice#1");
            assertEquals("Deleted field 'discord' and purged 1 stored value(s).", s.run("gatekeeper fields delete discord purge").strip());
            assertFalse(Files.readString(s.file("fields.json")).contains("discord"));
            assertEquals(1, lastAudit(s, "FIELD_DELETE").getAsJsonObject("details").get("purgedValues").getAsInt());
            assertTrue(s.run("gatekeeper fields create rank colour public").contains("Unknown type or visibility"));
        }
    }

    @Test
    void statusesPrintsOneLineEach() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            assertEquals(List.of("whitelisted - Whitelisted - can join - public", "neutral - Neutral - denied - public",
                    "banned - Banned - denied - hidden"), s.run("gatekeeper statuses").lines().toList());
        }
    }

    @Test
    void auditAndJoinLogListNewestFirst() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice");
            s.run("gatekeeper status Alice whitelisted");
            List<String> audit = s.run("gatekeeper audit").lines().toList();
            assertTrue(audit.get(0).startsWith("#2 ") && audit.get(0).endsWith("Server STATUS_CHANGE " + ALICE));
            assertTrue(audit.get(1).startsWith("#1 ") && audit.get(1).contains("PLAYER_CREATE"));
            assertEquals(1, s.run("gatekeeper audit Alice 1").lines().count());
            s.run("connect Alice " + ALICE);
            s.run("leave Alice");
            s.run("connect Bob " + BOB);
            assertTrue(s.run("gatekeeper joinlog").lines().findFirst().orElseThrow().endsWith("Bob DENIED (neutral, java)"));
            assertTrue(s.run("gatekeeper joinlog Alice").strip().endsWith("Alice ALLOWED (whitelisted, java)"));
            assertTrue(s.run("gatekeeper joinlog Alice 51").contains("Integer must not be more than 50"));
        }
    }

    @Test
    void reloadRereadsTheFilesAndKeepsThePreviousOnesWhenOneIsBad() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            Files.writeString(s.file("config.json"), "{\"serverName\":\"Castle\",\"api\":{\"enabled\":false}}");
            assertEquals("Configuration, messages and fields reloaded.", s.run("gatekeeper reload").strip());
            assertTrue(s.run("connect Alice " + ALICE).contains("approved list for Castle"));
            Files.writeString(s.file("config.json"), "{\"serverName\":");
            assertTrue(s.run("gatekeeper reload").contains("Error: config.json is not valid JSON"));
            assertEquals("Castle", s.core().config.config().serverName);
        }
    }

    @Test
    void vanillaWhitelistBanAndPardonAreReplaced() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("connect Alice " + ALICE);
            assertEquals("Alice is now whitelisted.", s.run("whitelist add Alice").strip());
            assertEquals("1 whitelisted player(s): Alice", s.run("whitelist list").strip());
            assertEquals("Gatekeeper manages access; the vanilla whitelist is not used.", s.run("whitelist off").strip());
            assertEquals("Alice has been banned.", s.run("ban Alice spam bot").strip());
            assertEquals("spam bot", s.core().players.find(ALICE).statusReason);
            assertEquals("Alice is now neutral.", s.run("pardon Alice").strip());
            assertEquals("neutral", s.core().players.find(ALICE).status);
        }
    }

    @Test
    void onlyOperatorsAndTheConsoleMayRunTheCommands() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            s.run("connect Alice " + ALICE);
            for (String cmd : new String[]{"gatekeeper statuses", "ban Bob", "whitelist list"}) {
                assertTrue(s.run("as Alice " + cmd).startsWith("Unknown or incomplete command"), cmd);
            }
            s.run("op Alice");
            assertTrue(s.run("as Alice gatekeeper statuses").startsWith("whitelisted - Whitelisted"));
        }
    }

    @Test
    void suggestionsOfferNamesStatusesFieldsTypesAndVisibility() throws Exception {
        try (TestServer s = TestServer.start(dir, OFF)) {
            s.run("gatekeeper add " + ALICE + " Alice");
            assertEquals("Alice", s.run("suggest gatekeeper info al").strip());
            assertEquals("whitelisted", s.run("suggest gatekeeper status Alice w").strip());
            assertEquals("email", s.run("suggest gatekeeper clear Alice em").strip());
            assertTrue(s.run("suggest gatekeeper fields create rank ").startsWith("string, text, integer, number, boolean"));
            assertEquals("public, private", s.run("suggest gatekeeper fields create rank enum ").strip());
        }
    }

    @Test
    void playersAuditAndBackupsPersistAcrossRestartsAndACorruptDatabaseStopsTheStart() throws Exception {
        try (TestServer s = TestServer.start(dir, "{\"api\":{\"enabled\":false},\"database\":{\"autosaveSeconds\":1}}")) {
            s.run("gatekeeper add " + ALICE + " Alice whitelisted");
            for (int i = 0; i < 50 && !(Files.exists(s.file("players.json")) && Files.readString(s.file("players.json")).contains(ALICE)); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(s.file("players.json")).contains(ALICE), "autosave");
            s.run("gatekeeper add " + BOB + " Bob");
        }
        try (TestServer s = TestServer.start(dir, null)) {
            assertEquals("whitelisted", s.core().players.find(ALICE).status);
            assertNotNull(s.core().players.find(BOB));
            try (Stream<Path> backups = Files.list(s.file("backups"))) {
                assertEquals(1, backups.count());
            }
            s.run("gatekeeper delete Bob");
            assertEquals(3, lastAudit(s, "PLAYER_DELETE").get("id").getAsLong());
        }
        Files.writeString(dir.resolve("config/gatekeeper/players.json"), "{\"players\": [");
        try (TestServer s = TestServer.start(dir, null)) {
            assertNull(s.core());
            assertEquals("{\"players\": [", Files.readString(s.file("players.json")));
        }
    }
}
