/*
 * Describes one profile field and checks values against it. A definition is filled from JSON or
 * built in code, then normalized() fills defaults, bounds lengths and counts, and compiles the
 * optional regex into a cached transient Pattern. validate() turns each incoming JSON value into
 * the canonical form to store, or JsonNull to remove it, and reports every failure as bad_request
 * through bad(). String-shaped types share the length and control-character checks before their
 * type-specific ones, and the user-supplied regex is matched through a read budget so a runaway
 * pattern fails instead of stalling the thread.
 */
package dev.gatekeeper.fields;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import dev.gatekeeper.ApiException;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One profile field definition.
 */
public final class FieldDefinition {

    /**
     * Keys are a lowercase letter followed by up to 31 lowercase letters, digits or underscores,
     * so at most 32 chars; "real_name" passes, while "Real" and "9x" fail.
     */
    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    // Deliberately permissive and length-bounded.
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]{1,64}@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+");
    /**
     * The character set alone is loose, so validate() also requires 5 to 15 digits; "((((("
     * matches here but is refused there.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9 ()\\-.]{5,25}");
    /**
     * Character reads one pattern match may make before the value is refused, so a pattern that
     * backtracks catastrophically cannot hold the thread.
     */
    private static final int MATCH_BUDGET = 1_000_000;

    /**
     * These public fields are set directly when a definition is read from JSON, so any of them may
     * be null until normalized() runs.
     */
    public String key;
    public String label;
    public String description;
    /**
     * These defaults hold only for a freshly constructed instance; normalized() still copes with a
     * null type or visibility.
     */
    public FieldType type = FieldType.STRING;
    public Visibility visibility = Visibility.PRIVATE;
    /** Max length for string-shaped values, in code points. */
    public Integer maxLength;
    /** Optional java.util.regex the value must fully match. Only applies to
     *  STRING and TEXT fields. */
    public String pattern;
    /** Allowed values for ENUM fields. */
    public List<String> allowedValues;
    /**
     * min and max bound INTEGER and NUMBER values through range(); null means no bound on that
     * side.
     */
    public Double min;
    public Double max;

    /**
     * Compiled form of pattern; transient, so it is not written to fields.json and is rebuilt by
     * normalized() or lazily in validate().
     */
    private transient Pattern compiled;

    public boolean isPublic() {
        return visibility == Visibility.PUBLIC;
    }

    /**
     * Fills defaults, validates the definition and compiles its pattern. Safe to
     * call on a definition built straight from JSON, where any field may be
     * absent. An invalid definition throws bad_request.
     */
    public FieldDefinition normalized() {
        // The key is checked first because a missing label falls back to it.
        if (key == null || !KEY.matcher(key).matches()) {
            throw ApiException.badRequest("invalid_field", "Field key must match [a-z][a-z0-9_]{0,31}");
        }
        if (label == null || label.isBlank()) label = key;
        // Labels and descriptions are stripped, lose their control characters and are cut to 64
        // and 256 chars respectively.
        label = clean(label, 64);
        if (description != null) description = clean(description, 256);
        if (type == null) {
            throw ApiException.badRequest("invalid_field",
                    "Unknown field type. Valid: STRING, TEXT, INTEGER, NUMBER, BOOLEAN, EMAIL, PHONE, URL, DATE, ENUM");
        }
        if (visibility == null) visibility = Visibility.PRIVATE;
        // TEXT gets a larger range: a TEXT field without maxLength gets 4096 and may go up to
        // 16384, while other types get 256 and at most 2048.
        int cap = type == FieldType.TEXT ? 16384 : 2048;
        int def = type == FieldType.TEXT ? 4096 : 256;
        if (maxLength == null) maxLength = def;
        // A maxLength of 0, a negative one, or one above the cap, such as 3000 on a STRING field,
        // is refused.
        if (maxLength < 1 || maxLength > cap) {
            throw ApiException.badRequest("invalid_field", "maxLength must be between 1 and " + cap);
        }
        // An empty pattern counts as none, and compiled is cleared so a Pattern from an earlier
        // normalization cannot outlive an edited pattern.
        if (pattern == null || pattern.isEmpty()) {
            pattern = null;
            compiled = null;
        } else {
            if (pattern.length() > 200) {
                throw ApiException.badRequest("invalid_field", "pattern too long");
            }
            // Any compile failure, such as an unbalanced bracket, becomes bad_request without
            // echoing the regex error text.
            try { compiled = Pattern.compile(pattern); }
            catch (Exception e) { throw ApiException.badRequest("invalid_field", "pattern is not a valid regex"); }
        }
        if (type == FieldType.ENUM) {
            if (allowedValues == null || allowedValues.isEmpty() || allowedValues.size() > 100) {
                throw ApiException.badRequest("invalid_field", "ENUM fields need 1-100 allowedValues");
            }
            List<String> vs = new ArrayList<>();
            for (String v : allowedValues) {
                // Entries are length-checked before trimming and stored trimmed; entries that
                // repeat are kept as given.
                if (v == null || v.isBlank() || v.length() > 64) {
                    throw ApiException.badRequest("invalid_field", "invalid allowedValues entry");
                }
                vs.add(v.trim());
            }
            allowedValues = vs;
        } else {
            // Non-ENUM types drop any allowedValues the input carried.
            allowedValues = null;
        }
        // Both bounds are kept on every type, but only INTEGER and NUMBER consult them.
        if (min != null && max != null && min > max) {
            throw ApiException.badRequest("invalid_field", "min is greater than max");
        }
        return this;
    }

    /**
     * Strips outer whitespace, removes control characters, then cuts to max chars; with max 64 and
     * a high surrogate at index 63, only 63 chars are kept so the pair is dropped whole.
     */
    private static String clean(String s, int max) {
        String t = s.strip().replaceAll("\\p{Cntrl}", "");
        // The cut never splits a surrogate pair.
        return t.length() > max ? t.substring(0, Character.isHighSurrogate(t.charAt(max - 1)) ? max - 1 : max) : t;
    }

    /** Detached copy. */
    public FieldDefinition copy() {
        // compiled is not copied, so the copy recompiles on normalized() or lazily in validate().
        FieldDefinition c = new FieldDefinition();
        c.key = key; c.label = label; c.description = description; c.type = type;
        c.visibility = visibility; c.maxLength = maxLength; c.pattern = pattern;
        c.min = min; c.max = max;
        c.allowedValues = allowedValues == null ? null : new ArrayList<>(allowedValues);
        return c;
    }

    /**
     * Validates and normalizes one value. Returns the canonical JSON form to
     * store, or {@link JsonNull} to remove it. An invalid value throws
     * bad_request.
     */
    public JsonElement validate(JsonElement in) {
        // A missing or JSON null input clears the stored value rather than failing.
        if (in == null || in.isJsonNull()) return JsonNull.INSTANCE;
        if (!in.isJsonPrimitive()) throw bad("must be a single value, not an object or array");
        JsonPrimitive p = in.getAsJsonPrimitive();
        switch (type) {
            case BOOLEAN:
                // Accepts JSON booleans or the strings "true" and "false" in any case with
                // surrounding spaces, and always returns a real JSON boolean.
                if (p.isBoolean()) return p;
                if (p.isString()) {
                    String s = p.getAsString().trim().toLowerCase();
                    if (s.equals("true")) return new JsonPrimitive(true);
                    if (s.equals("false")) return new JsonPrimitive(false);
                }
                throw bad("must be true or false");
            case INTEGER: {
                long v;
                try {
                    if (p.isNumber()) {
                        // JSON numbers go through double first, so 3.0 is accepted as 3 while 3.5
                        // fails; magnitudes beyond 2^53 (9007199254740992) are refused because
                        // doubles there no longer hold every integer.
                        double d = p.getAsDouble();
                        // Not just d != rint(d): +-2^63 are integral as doubles
                        // and overflow getAsLong() instead.
                        if (d != Math.rint(d) || Math.abs(d) > (1L << 53)) {
                            throw new NumberFormatException();
                        }
                        v = p.getAsLong();
                    } else if (p.isString()) {
                        // Strings are parsed as a long directly, so "9007199254740993" passes
                        // although the same JSON number fails, and "3.0" as a string fails.
                        v = Long.parseLong(p.getAsString().trim());
                    } else throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    throw bad("must be an integer");
                }
                range(v);
                return new JsonPrimitive(v);
            }
            case NUMBER: {
                double v;
                try {
                    // Numeric strings are accepted after trimming; parseDouble also accepts "NaN"
                    // and "Infinity", which the next check refuses.
                    v = p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString().trim());
                } catch (NumberFormatException | UnsupportedOperationException e) {
                    throw bad("must be a number");
                }
                if (Double.isNaN(v) || Double.isInfinite(v)) throw bad("must be a finite number");
                range(v);
                return new JsonPrimitive(v);
            }
            default:
                // Reject pathological lengths before regex/normalization runs;
                // the exact code-point count is enforced below.
                if (!p.isString()) throw bad("must be a string");
                String s = p.getAsString();
                // A cheap char-length cut before any scanning: twice maxLength plus 16 leaves room
                // for every code point being a surrogate pair plus whitespace that strip()
                // removes, so with maxLength 256 anything over 528 chars is refused at once.
                if (s.length() > maxLength * 2 + 16) throw bad("too long (max " + maxLength + ")");
                // Line endings are unified to \n before the control scan, so a CRLF in TEXT is
                // kept as one newline.
                s = s.replace("\r\n", "\n").replace('\r', '\n').strip();
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // isISOControl covers U+0000 to U+001F and U+007F to U+009F; the line and
                    // paragraph separators are added on top.
                    boolean ctl = Character.isISOControl(c)
                            || c == '\u2028'
                            || c == '\u2029';
                    // Only TEXT may keep \n; tabs are refused on every type.
                    if (ctl && !(type == FieldType.TEXT && c == '\n')) {
                        throw bad("contains control characters");
                    }
                }
                // Compare by code points, so characters outside the BMP count once.
                if (s.codePointCount(0, s.length()) > maxLength) {
                    throw bad("too long (max " + maxLength + ")");
                }
                // A value that is empty after stripping clears the field the same way null does.
                if (s.isEmpty()) return JsonNull.INSTANCE;
                switch (type) {
                    case EMAIL:
                        // The 254-char total is checked before the regex runs.
                        if (s.length() > 254 || !EMAIL.matcher(s).matches()) throw bad("is not a valid email address");
                        break;
                    case PHONE:
                        if (!PHONE.matcher(s).matches()) throw bad("is not a valid phone number");
                        // For "+1 (555) 010-9999" the digit count is 11, inside the 5 to 15 range.
                        long digits = s.chars().filter(Character::isDigit).count();
                        if (digits < 5 || digits > 15) throw bad("is not a valid phone number");
                        break;
                    case URL:
                        try {
                            // Needs an http or https scheme in any case and a parsed host, so
                            // "mailto:x@y" and "http:/path" are refused.
                            URI u = new URI(s);
                            String sc = u.getScheme();
                            if (sc == null || (!sc.equalsIgnoreCase("http") && !sc.equalsIgnoreCase("https"))
                                    || u.getHost() == null) {
                                throw new IllegalArgumentException();
                            }
                        } catch (Exception e) {
                            throw bad("must be an http(s) URL");
                        }
                        break;
                    case DATE:
                        // Only ISO yyyy-MM-dd is accepted, and days that do not exist in the
                        // calendar are refused too.
                        try { LocalDate.parse(s); }
                        catch (Exception e) { throw bad("must be a date in yyyy-MM-dd format"); }
                        break;
                    case ENUM:
                        // The match is exact and case-sensitive against the trimmed allowed
                        // values.
                        if (allowedValues == null || !allowedValues.contains(s)) throw bad("must be one of " + allowedValues);
                        break;
                    default:
                        break;
                }
                if (compiled == null && pattern != null) {
                    // A definition that never went through normalized() is
                    // compiled lazily here.
                    compiled = Pattern.compile(pattern);
                }
                // The regex is only consulted for STRING and TEXT; other types rely on their
                // built-in checks.
                if (compiled != null && (type == FieldType.STRING || type == FieldType.TEXT)
                        && !fullMatch(s)) {
                    throw bad("does not match the required format");
                }
                // The stored string is the stripped, newline-normalized form, not the raw input.
                return new JsonPrimitive(s);
        }
    }

    /** Whether the pattern matches the whole value; a match past the budget or too deep for the
     *  stack is refused as too complex. */
    private boolean fullMatch(String s) {
        try {
            // matches() needs the whole value to match, and reading through Budgeted makes each
            // charAt count against the budget.
            return compiled.matcher(new Budgeted(s)).matches();
        } catch (IllegalStateException | StackOverflowError e) {
            // Budget exhaustion and deep regex recursion both become bad_request instead of
            // escaping as an exception or error.
            throw bad("is too complex to check against the required format");
        }
    }

    /** The value as the matcher reads it, counting each read against MATCH_BUDGET. */
    private static final class Budgeted implements CharSequence {
        private final String s;
        /**
         * Each fullMatch call builds a new Budgeted, so every value starts with the full budget.
         */
        private int left = MATCH_BUDGET;

        Budgeted(String s) {
            this.s = s;
        }

        @Override
        public char charAt(int i) {
            // Decrements before checking, so after 1,000,000 reads the next one throws.
            if (--left < 0) throw new IllegalStateException("match budget spent");
            return s.charAt(i);
        }

        @Override
        public int length() {
            // Length queries are not charged against the budget.
            return s.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Returns a plain String, so reads made through the subsequence are not counted.
            return s.substring(start, end);
        }

        @Override
        public String toString() {
            return s;
        }
    }

    private void range(double v) {
        // Bounds are inclusive: with min 1 and max 10, both 1 and 10 pass and 0.5 fails; INTEGER
        // values arrive widened from long.
        if (min != null && v < min) throw bad("must be at least " + min);
        if (max != null && v > max) throw bad("must be at most " + max);
    }

    private ApiException bad(String why) {
        // Produces messages such as "Field 'email' is not a valid email address" under the
        // invalid_value code.
        return ApiException.badRequest("invalid_value", "Field '" + key + "' " + why);
    }
}
