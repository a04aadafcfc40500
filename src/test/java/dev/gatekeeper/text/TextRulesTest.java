/*
 * Tests the text rules: how & codes become styled spans, how codes are stripped from values, and
 * how a status screen is filled from messages.json, the field registry and a player record.
 */
package dev.gatekeeper.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gatekeeper.GkLog;
import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;

import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextRulesTest {

    @Test
    void colourAndStyleCodesBecomeSpans() {
        // In this trace, &c sets colour 0xFF5555 and &l adds bold while keeping that colour. &r
        // clears both to -1, && gives a literal &, and &#FF8800 sets a hex colour. The unknown &z
        // and the trailing & stay as text.
        List<TextFormatter.Span> spans = TextFormatter.parse("&cRed &lbold&r plain && &#FF8800hex &z&");
        assertEquals(List.of(
                new TextFormatter.Span("Red ", 0xFF5555, false, false, false, false, false),
                new TextFormatter.Span("bold", 0xFF5555, true, false, false, false, false),
                new TextFormatter.Span(" plain & ", -1, false, false, false, false, false),
                new TextFormatter.Span("hex &z&", 0xFF8800, false, false, false, false, false)), spans);
        // Only the & and § characters and the newline are dropped; the letters after them are
        // kept, so "&ca§l\nb" becomes "calb".
        assertEquals("calb", TextFormatter.sanitizeValue("&ca§l\nb"));
    }

    @Test
    void screensFillSanitizedPlaceholdersAndClampSpacing(@TempDir Path dir) throws Exception {
        ConfigManager cm = ConfigManager.load(dir, GkLog.console());
        // messages.json is written after the first load, so the reload that follows must pick it
        // up.
        Files.writeString(dir.resolve("messages.json"), "{\"screens\":{\"neutral\":{\"title\":\"&eHi {username}\","
                + "\"lines\":[\"{reason} {field:bio}{field:email} {nope}\"],\"footer\":\"end\",\"spacing\":9}}}");
        cm.reload();
        FieldRegistry fields = FieldRegistry.load(dir.resolve("fields.json"), GkLog.console());
        PlayerRecord p = new PlayerRecord();
        p.username = "&cEve";
        p.status = "neutral";
        p.fields.put("bio", new JsonPrimitive("Hi"));
        p.fields.put("email", new JsonPrimitive("eve@example.org"));
        StatusDefinition neutral = cm.get().statuses().get("neutral");
        String text = TextFormatter.plain(new ScreenRenderer(fields).render(cm.get(), neutral, p, Platform.JAVA));
        // The username "&cEve" shows as "cEve", so placeholder values are sanitized, not
        // formatted. An empty reason becomes "No reason provided", {field:bio} is filled, and
        // {field:email} and {nope} stay literal. Spacing 9 yields only five blank lines between
        // sections.
        assertEquals("Hi cEve\n\n\n\n\n\nNo reason provided Hi{field:email} {nope}\n\n\n\n\n\nend", text);
    }
}
