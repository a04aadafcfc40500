package dev.gatekeeper.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the message language into styled text spans, safely.
 *
 * <ul>
 *   <li>{@code &0}-{@code &f} Minecraft colours, {@code &&} for a literal ampersand,
 *       {@code &l &n &o &m &k &r} for styles, and {@code &#RRGGBB} for arbitrary hex colours.</li>
 *   <li>{@link #sanitizeValue} strips every colour/section/control code from interpolated values
 *       (usernames, reasons, field values) so players can never inject colour. Only the
 *       literal templates coming from configuration ever carry codes.</li>
 * </ul>
 *
 * <p>The result is a list of {@link Span} records, which platform renderers convert into their own
 * text components.</p>
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /**
     * An rgb of -1 means no colour was set. hasColor reports this.
     */
    public record Span(String text, int rgb, boolean bold, boolean italic, boolean underline,
                       boolean strike, boolean obfuscated) {
        public boolean hasColor() {
            return rgb >= 0;
        }
    }

    /**
     * Indexed by the hex digit of the code, so "&c" (12) gives 0xFF5555.
     */
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    public static List<Span> parse(String text) {
        List<Span> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int rgb = -1;
        boolean bold = false, italic = false, underline = false, strike = false, obfuscated = false;

        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            // A trailing '&' or '§' has no code after it and is kept as a literal character.
            if ((ch == '&' || ch == '§') && pos + 1 < length) {
                // Codes are case-insensitive, so "&A" and "&a" are the same.
                char code = Character.toLowerCase(text.charAt(pos + 1));
                int hex = Character.digit(code, 16);

                // Only "&&" escapes. "§§" is not an escape and is kept as text.
                if (ch == '&' && code == '&') { // &&
                    cur.append('&');
                    pos++;
                    continue;
                }
                if (code == '#' && isHex6(text, pos + 2)) { // &#RRGGBB
                    flush(out, cur, rgb, bold, italic, underline, strike, obfuscated);
                    // For "&#FF8800" this gives 0xFF8800. Adding 7 plus the loop increment moves
                    // past '#' and all six digits.
                    rgb = Integer.parseInt(text.substring(pos + 2, pos + 8), 16);
                    // Like a legacy colour code, a new colour clears every style.
                    bold = italic = underline = strike = obfuscated = false;
                    pos += 7;
                    continue;
                }
                if (hex >= 0) { // &0-f
                    // Flush before every code so the text already collected keeps the style it was
                    // written in.
                    flush(out, cur, rgb, bold, italic, underline, strike, obfuscated);
                    rgb = COLORS[hex];
                    bold = italic = underline = strike = obfuscated = false;
                    pos += 1;
                    continue;
                }
                switch (code) {
                    case 'k' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); obfuscated = true; pos++; continue; }
                    case 'l' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); bold = true; pos++; continue; }
                    case 'm' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); strike = true; pos++; continue; }
                    case 'n' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); underline = true; pos++; continue; }
                    case 'o' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); italic = true; pos++; continue; }
                    case 'r' -> { flush(out, cur, rgb, bold, italic, underline, strike, obfuscated); rgb = -1; bold = italic = underline = strike = obfuscated = false; pos++; continue; }
                    // The '&' is appended as text and the following character is read normally on
                    // the next pass.
                    default -> { /* unknown code, treat as literal */ }
                }
            }
            cur.append(ch);
        }
        // Text after the last code would otherwise be lost.
        flush(out, cur, rgb, bold, italic, underline, strike, obfuscated);
        return out;
    }

    private static boolean isHex6(String text, int from) {
        if (from + 6 > text.length()) {
            return false;
        }
        for (int j = from; j < from + 6; j++) {
            if (Character.digit(text.charAt(j), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static void flush(List<Span> out, StringBuilder cur, int rgb, boolean bold,
                              boolean italic, boolean underline, boolean strike, boolean obfuscated) {
        // Runs of codes with no text between them produce no empty spans.
        if (cur.isEmpty()) {
            return;
        }
        out.add(new Span(cur.toString(), rgb, bold, italic, underline, strike, obfuscated));
        cur.setLength(0);
    }

    /**
     * Removes ampersands, section signs and control characters from a value so it cannot carry
     * colour or style codes once interpolated onto the screen.
     */
    public static String sanitizeValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            // Stripping ISO controls also removes newlines, so a value cannot add lines to the
            // screen.
            if (ch == '&' || ch == '§' || Character.isISOControl(ch)) {
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Plain-text projection of parsed spans. */
    public static String plain(List<Span> spans) {
        StringBuilder sb = new StringBuilder();
        for (Span span : spans) {
            sb.append(span.text());
        }
        return sb.toString();
    }
}
