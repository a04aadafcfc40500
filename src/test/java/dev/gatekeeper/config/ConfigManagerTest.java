package dev.gatekeeper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    private static final Gson GSON = new Gson();

    private static ConfigManager.Snapshot validate(String config, String messages) throws ConfigException {
        return ConfigManager.validate(GSON.fromJson(config, GatekeeperConfig.class), GSON.fromJson(messages, MessagesConfig.class));
    }

    @Test
    void missingSectionsTakeDefaultsAndValuesAreClamped() throws Exception {
        GatekeeperConfig c = validate("{\"join\":null,\"logs\":{\"audit\":null},\"database\":{\"type\":\"JSON\",\"autosaveSeconds\":0},"
                + "\"api\":{\"maxPageSize\":50,\"defaultPageSize\":500,\"port\":70000},"
                + "\"statuses\":[{\"id\":\"ok\",\"allowJoin\":true},{\"id\":\"neutral\",\"label\":\" \"}]}", "{}").config();
        assertEquals("neutral", c.join.defaultStatus);
        assertEquals(5000, c.logs.audit.memoryEntries);
        assertEquals(1, c.database.autosaveSeconds);
        assertEquals(50, c.api.defaultPageSize);
        assertEquals(65535, c.api.port);
        StatusDefinition ok = c.statuses.get(0);
        assertEquals(List.of("ok", "ok", "neutral", "neutral"), List.of(ok.label, ok.screen, c.statuses.get(1).label, c.statuses.get(1).screen));
    }

    @Test
    void structurallyBadConfigurationsFailTheLoad() {
        String[][] bad = {
                {"{\"database\":{\"type\":\"sql\"}}", "{}"},
                {"{\"statuses\":[]}", "{}"},
                {"{\"statuses\":[{\"id\":\"Neutral\"}],\"join\":{\"defaultStatus\":\"Neutral\"}}", "{}"},
                {"{\"statuses\":[{\"id\":\"neutral\"},{\"id\":\"neutral\"}]}", "{}"},
                {"{\"join\":{\"defaultStatus\":\"guest\"}}", "{}"},
                {"{}", "{\"timezone\":\"Mars/Olympus\"}"},
        };
        for (String[] b : bad) assertThrows(ConfigException.class, () -> validate(b[0], b[1]), b[0] + b[1]);
    }

    @Test
    void onlyLongNonPlaceholderTokensAreUsable() {
        GatekeeperConfig c = new GatekeeperConfig();
        c.api.adminApi.token = "CHANGE_ME";
        assertFalse(ConfigManager.tokenUsable(c));
        c.api.adminApi.token = "x".repeat(23);
        assertFalse(ConfigManager.tokenUsable(c));
        c.api.adminApi.token = ConfigManager.generateToken();
        assertEquals(true, ConfigManager.tokenUsable(c));
    }
}
