package dev.gatekeeper.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.gatekeeper.ApiException;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldDefinitionTest {

    private static FieldDefinition def(FieldType type) {
        FieldDefinition d = new FieldDefinition();
        d.key = "f";
        d.type = type;
        return d.normalized();
    }

    private static void rejects(FieldDefinition d, String... values) {
        for (String v : values) {
            ApiException e = assertThrows(ApiException.class, () -> d.validate(new JsonPrimitive(v)), v);
            assertEquals("invalid_value", e.code);
        }
    }

    private static JsonElement ok(FieldDefinition d, String v) {
        return d.validate(new JsonPrimitive(v));
    }

    @Test
    void valuesAreCheckedByType() {
        assertEquals("a.b@example.org", ok(def(FieldType.EMAIL), " a.b@example.org ").getAsString());
        rejects(def(FieldType.EMAIL), "a@b");
        ok(def(FieldType.PHONE), "+49 (30) 1234-567");
        rejects(def(FieldType.PHONE), "12ab345", "+1 2345 6789 0123 4567");
        ok(def(FieldType.URL), "https://example.org/x");
        rejects(def(FieldType.URL), "ftp://example.org");
        ok(def(FieldType.DATE), "2024-02-29");
        rejects(def(FieldType.DATE), "2023-02-29");
        assertEquals(new JsonPrimitive(true), ok(def(FieldType.BOOLEAN), " TRUE "));
        rejects(def(FieldType.BOOLEAN), "yes");
        assertEquals(new JsonPrimitive(12L), ok(def(FieldType.INTEGER), "12"));
        rejects(def(FieldType.INTEGER), "1.5");
        assertThrows(ApiException.class, () -> def(FieldType.INTEGER).validate(new JsonPrimitive(1.5)));
        assertThrows(ApiException.class, () -> def(FieldType.NUMBER).validate(new JsonPrimitive(Double.NaN)));
        rejects(def(FieldType.STRING), "a\u0007b");
        assertEquals("line1\nline2", ok(def(FieldType.TEXT), "line1\r\nline2").getAsString());
        assertTrue(ok(def(FieldType.STRING), "   ").isJsonNull());
    }

    @Test
    void boundsLengthPatternAndEnumValuesApply() {
        FieldDefinition n = def(FieldType.NUMBER);
        n.min = 1.0;
        n.max = 5.0;
        assertThrows(ApiException.class, () -> n.validate(new JsonPrimitive(6)));
        assertEquals(5.0, n.validate(new JsonPrimitive(5)).getAsDouble());
        FieldDefinition s = def(FieldType.STRING);
        s.maxLength = 3;
        ok(s, "\uD83D\uDE00ab");
        rejects(s, "abcd");
        s.pattern = "[a-z]+";
        ok(s, "abc");
        rejects(s, "AB");
        FieldDefinition t = def(FieldType.TEXT);
        t.pattern = "((a+)+)+b";
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> rejects(t, "a".repeat(40)));
        FieldDefinition deep = def(FieldType.TEXT);
        deep.maxLength = 16384;
        deep.pattern = "(\\w+[ ,.]*)+";
        rejects(deep, "a ".repeat(8000));
        FieldDefinition e = new FieldDefinition();
        e.key = "team";
        e.type = FieldType.ENUM;
        e.allowedValues = List.of(" red ", "blue");
        e.normalized();
        assertEquals("red", ok(e, "red").getAsString());
        rejects(e, "Red");
    }

    @Test
    void invalidDefinitionsAreRefused() {
        for (String json : new String[]{"{\"key\":\"Bad\"}", "{\"key\":\"e\",\"type\":\"ENUM\"}",
                "{\"key\":\"s\",\"maxLength\":0}", "{\"key\":\"s\",\"pattern\":\"(\"}", "{\"key\":\"n\",\"min\":2,\"max\":1}",
                "{\"key\":\"x\",\"type\":\"COLOUR\"}"}) {
            FieldDefinition d = new com.google.gson.Gson().fromJson(json, FieldDefinition.class);
            assertThrows(ApiException.class, d::normalized, json);
        }
    }
}
