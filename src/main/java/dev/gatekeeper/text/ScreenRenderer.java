/*
 * Builds the text shown to a player who is turned away: render picks a screen by the status's
 * screen id, renderError picks the "error" screen, and both fall back to "default" and then to an
 * empty DenyScreen. build merges a Bedrock overlay when one applies, joins the parts with
 * blank-line spacing, replaces known {name} placeholders with values, and hands the result to
 * TextFormatter.parse. Every value from the player record passes through
 * TextFormatter.sanitizeValue before substitution, so colour codes can only come from the
 * configured templates.
 */
package dev.gatekeeper.text;

import com.google.gson.JsonElement;

import dev.gatekeeper.config.ConfigManager;
import dev.gatekeeper.config.MessagesConfig;
import dev.gatekeeper.config.StatusDefinition;
import dev.gatekeeper.fields.FieldDefinition;
import dev.gatekeeper.fields.FieldRegistry;
import dev.gatekeeper.model.Platform;
import dev.gatekeeper.model.PlayerRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a screen definition into styled {@link TextFormatter.Span} paragraphs for the player.
 * Platform overlays (bedrock) are merged on top of the base screen. The player-provided values
 * referenced through {@code {username}} {@code {reason}} {@code {field:key}} and the like appear only
 * after sanitisation, so they cannot carry colour codes.
 */
public final class ScreenRenderer {
    /**
     * Names are 1 to 48 letters, digits, underscores or colons, so "{field:rank}" matches; a brace
     * pair that does not match is left as plain text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_:]{1,48})}");

    private final FieldRegistry fields;

    public ScreenRenderer(FieldRegistry fields) {
        this.fields = fields;
    }

    public List<TextFormatter.Span> render(ConfigManager.Snapshot snapshot, StatusDefinition status,
                                           PlayerRecord player, Platform platform) {
        // A null status looks up the id "unknown", which normally misses and drops through to the
        // default screen.
        String screenId = status == null ? "unknown" : status.screen;
        MessagesConfig.DenyScreen screen = snapshot.messages().screens.get(screenId);
        if (screen == null) {
            screen = snapshot.messages().screens.get("default");
        }
        if (screen == null) {
            screen = new MessagesConfig.DenyScreen();
        }
        return build(snapshot, screen, platform, placeholders(snapshot, status, player));
    }

    /** Renders the error screen, falling back to the default screen; only {@code {server}} is filled in. */
    public List<TextFormatter.Span> renderError(ConfigManager.Snapshot snapshot) {
        MessagesConfig.DenyScreen screen = snapshot.messages().screens.get("error");
        if (screen == null) {
            screen = snapshot.messages().screens.get("default");
        }
        if (screen == null) {
            screen = new MessagesConfig.DenyScreen();
        }
        Map<String, String> values = new HashMap<>();
        values.put("server", TextFormatter.sanitizeValue(snapshot.config().serverName));
        // Passing JAVA here means a Bedrock overlay on the error screen is never applied.
        return build(snapshot, screen, Platform.JAVA, values);
    }

    private List<TextFormatter.Span> build(ConfigManager.Snapshot snapshot, MessagesConfig.DenyScreen base,
                                           Platform platform, Map<String, String> values) {
        MessagesConfig.DenyScreen s = base;
        if (platform == Platform.BEDROCK && base.bedrock != null) {
            s = merge(base, base.bedrock);
        }
        // A null spacing means one blank line; other values are clamped to 0..5, so 9 becomes 5
        // and -3 becomes 0.
        int spacing = s.spacing == null ? 1 : Math.max(0, Math.min(5, s.spacing));
        List<String> out = new ArrayList<>();
        if (s.title != null) {
            out.add(s.title);
        }
        if (s.subtitle != null) {
            out.add(s.subtitle);
        }
        if (s.lines != null && !s.lines.isEmpty()) {
            // Blank lines only separate sections, never lead: with no title or subtitle, the lines
            // start at the top. With a title and spacing 2, the output is title, "", "", then the
            // lines.
            if (!out.isEmpty()) {
                blank(out, spacing);
            }
            out.addAll(s.lines);
        }
        if (s.footer != null) {
            if (!out.isEmpty()) {
                blank(out, spacing);
            }
            out.add(s.footer);
        }
        // Substitution runs on the joined text before parsing, so only the template's own & and §
        // codes become styles.
        String text = substitute(String.join("\n", out), values);
        return TextFormatter.parse(text);
    }

    private static void blank(List<String> out, int count) {
        for (int i = 0; i < count; i++) {
            out.add("");
        }
    }

    /**
     * Each overlay field that is non-null replaces the base field as a whole. A non-null but empty
     * lines list therefore hides the base lines, because build then skips the lines section.
     */
    private static MessagesConfig.DenyScreen merge(MessagesConfig.DenyScreen base, MessagesConfig.DenyScreen bedrock) {
        MessagesConfig.DenyScreen m = new MessagesConfig.DenyScreen();
        m.title = bedrock.title != null ? bedrock.title : base.title;
        m.subtitle = bedrock.subtitle != null ? bedrock.subtitle : base.subtitle;
        m.lines = bedrock.lines != null ? bedrock.lines : base.lines;
        m.footer = bedrock.footer != null ? bedrock.footer : base.footer;
        m.spacing = bedrock.spacing != null ? bedrock.spacing : base.spacing;
        return m;
    }

    private static String substitute(String template, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps a "$" or "\" in a value from being read as a group reference.
            // A name with no value is written back unchanged, so an unknown "{foo}" stays visible.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group(0)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private Map<String, String> placeholders(ConfigManager.Snapshot snapshot, StatusDefinition status, PlayerRecord p) {
        Map<String, String> values = new HashMap<>();
        values.put("server", TextFormatter.sanitizeValue(snapshot.config().serverName));
        // With no player record, only {server} is filled in, and all player placeholders stay as
        // literal text.
        if (p == null) {
            return values;
        }
        values.put("username", TextFormatter.sanitizeValue(p.username));
        values.put("uuid", TextFormatter.sanitizeValue(p.uuid));
        values.put("status", TextFormatter.sanitizeValue(p.status));
        values.put("statusLabel", TextFormatter.sanitizeValue(status != null ? status.label : p.status));
        values.put("platform", p.platform == null ? "" : p.platform.name().toLowerCase(Locale.ROOT));
        values.put("attempts", Long.toString(p.joinAttempts));
        // A null or blank reason falls back to the configured noReasonText, which is sanitized too
        // and so also loses any colour codes.
        String reason = (p.statusReason == null || p.statusReason.isBlank())
                ? snapshot.messages().noReasonText
                : p.statusReason;
        values.put("reason", TextFormatter.sanitizeValue(reason));
        values.put("firstSeen", date(snapshot, p.firstSeen));
        values.put("lastSeen", date(snapshot, p.lastSeen));
        values.put("statusChangedAt", date(snapshot, p.statusChangedAt));
        // Only public fields are exposed as {field:key}. A field the player lacks, or one stored
        // as JSON null, renders as an empty string.
        for (FieldDefinition field : fields.list()) {
            if (!field.isPublic()) {
                continue;
            }
            JsonElement element = p.fields.get(field.key);
            values.put("field:" + field.key,
                    element == null || element.isJsonNull() ? "" : TextFormatter.sanitizeValue(element.getAsString()));
        }
        return values;
    }

    private static String date(ConfigManager.Snapshot snapshot, long epochMillis) {
        // Zero or negative timestamps show "-" instead of a date.
        return epochMillis <= 0 ? "-" : snapshot.dateFormat().format(Instant.ofEpochMilli(epochMillis));
    }
}
