/*
 * The project's own JSON reader and writer. parse builds insertion-ordered mutable maps, array
 * lists, strings, booleans, null and numbers; strict parses give every number as a BigDecimal,
 * the others give a Long for integral literals and a Double otherwise. toJson writes compact,
 * deterministic text in map order and refuses values JSON cannot hold.
 */
package neutron.core.module.config;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance reads a single text: value and its helpers share the cursor pos, each one consuming
 * its own token and leaving pos just past it; writing keeps no state and goes through the static
 * methods only.
 */
public final class Json {
    /** Malformed JSON text; checked, and neither an IOException nor a RuntimeException. */
    public static final class ParseException extends Exception {
        ParseException(String message, int position) {
            // The offset is the cursor at the moment of the error, a 0-based char index into the
            // text, so "[1,]" reports offset 3, where the closing bracket stood in for a value.
            super(message + " at offset " + position);
        }
    }

    private final String text;
    private final boolean exact;
    /**
     * Moves only forward; any method that returns normally has consumed exactly what it parsed
     * plus any whitespace it skipped.
     */
    private int pos;

    private Json(String text, boolean exact) {
        this.text = text;
        this.exact = exact;
    }

    public static Object parse(String text) throws ParseException {
        return parse(text, false);
    }

    /** With {@code exact}, every number comes back as a BigDecimal. */
    public static Object parse(String text, boolean exact) throws ParseException {
        Json reader = new Json(text, exact);
        Object value = reader.value();
        reader.skipSpace();
        // Whitespace after the value is allowed, but anything else fails; "1 2" fails at offset 2.
        // This check also catches a literal or number followed by stray letters or digits at the
        // top level, such as "01".
        if (reader.pos != text.length()) throw reader.error("Unexpected trailing text");
        return value;
    }

    private ParseException error(String message) {
        return new ParseException(message, pos);
    }

    private void skipSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only the four JSON whitespace characters are skipped; a form feed or a non-breaking
            // space between tokens becomes an unexpected character.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private Object value() throws ParseException {
        skipSpace();
        // Empty or all-whitespace input fails here, e.g. "" at offset 0.
        if (pos >= text.length()) throw error("Unexpected end of input");
        char c = text.charAt(pos);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Object literal(String word, Object value) throws ParseException {
        // Only the word itself is matched, so "truex" passes here; the stray 'x' is caught
        // afterwards by the trailing-text check or by the enclosing container's expect.
        if (!text.startsWith(word, pos)) throw error("Invalid literal");
        pos += word.length();
        return value;
    }

    private Map<String, Object> object() throws ParseException {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        skipSpace();
        // The empty object is handled before the loop, so "{,}" and a trailing comma as in
        // {"a":1,} both fail at the string-key check.
        if (pos < text.length() && text.charAt(pos) == '}') { pos++; return map; }
        while (true) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != '"') throw error("Expected a string key");
            String key = string();
            skipSpace();
            expect(':');
            // A repeated key overwrites the earlier value; LinkedHashMap keeps the key at the
            // position of its first appearance.
            map.put(key, value());
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ',') { pos++; continue; }
            expect('}');
            return map;
        }
    }

    private List<Object> array() throws ParseException {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        // A trailing comma, as in "[1,]", reaches value() at ']' and fails there as an unexpected
        // character.
        if (pos < text.length() && text.charAt(pos) == ']') { pos++; return list; }
        while (true) {
            list.add(value());
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ',') { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private void expect(char c) throws ParseException {
        if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private String string() throws ParseException {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) throw error("Unterminated string");
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            // Raw characters below 0x20, a literal newline included, must arrive escaped.
            if (c < 0x20) throw error("Control character in string");
            if (c != '\\') { out.append(c); continue; }
            if (pos >= text.length()) throw error("Unterminated escape");
            char e = text.charAt(pos++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // The four characters must all be present before decoding; each escape yields
                    // one char, so a surrogate pair written as two escapes combines into one code
                    // point in the resulting String.
                    if (pos + 4 > text.length()) throw error("Short unicode escape");
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(pos++), 16);
                        if (digit < 0) throw error("Invalid unicode escape");
                        // Builds the code one hex digit at a time: "00e9" gives 0, 0, 14, then
                        // 14*16+9 = 233.
                        code = code * 16 + digit;
                    }
                    out.append((char) code);
                    break;
                default: throw error("Invalid escape");
            }
        }
    }

    private Object number() throws ParseException {
        int start = pos;
        if (text.charAt(pos) == '-') pos++;
        // A leading 0 is taken alone, so "01" parses 0 and leaves '1' to fail as trailing text; a
        // lone "-" fails because digits finds none.
        if (pos < text.length() && text.charAt(pos) == '0') pos++;
        else if (!digits()) throw error("Invalid number");
        // Any fraction or exponent makes the literal non-integral, so "1.0" and "1e2" come back as
        // Double in non-exact mode.
        boolean integral = true;
        if (pos < text.length() && text.charAt(pos) == '.') {
            pos++; integral = false;
            if (!digits()) throw error("Invalid fraction");
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            pos++; integral = false;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            if (!digits()) throw error("Invalid exponent");
        }
        String literal = text.substring(start, pos);
        // The BigDecimal keeps the literal's scale: "1.50" has scale 2 and does not equal a
        // BigDecimal 1.5.
        if (exact) return new BigDecimal(literal);
        if (integral) {
            try {
                return Long.parseLong(literal);
            } catch (NumberFormatException tooLarge) {
                // An integer outside long range, such as 9223372036854775808, becomes a Double and
                // may lose precision.
                return Double.parseDouble(literal);
            }
        }
        return Double.parseDouble(literal);
    }

    private boolean digits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
        return pos > start;
    }

    /** Throws IllegalArgumentException for NaN, infinities and types JSON cannot hold. */
    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        // StringBuilder.append(Object) writes null as "null" and a Boolean as "true" or "false".
        if (value == null || value instanceof Boolean) out.append(value);
        else if (value instanceof String) quote(out, (String) value);
        else if (value instanceof Double) {
            if (!Double.isFinite((Double) value)) throw new IllegalArgumentException("Cannot encode " + value);
            // Double.toString may use exponent form such as 1.0E10, which is valid JSON and parses
            // back as a Double.
            out.append(value);
        } else if (value instanceof BigDecimal || value instanceof Integer || value instanceof Long) out.append(value);
        else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // The exception discards everything written so far, since out is local to toJson
                // and never returned.
                if (!(entry.getKey() instanceof String))
                    throw new IllegalArgumentException("Cannot encode key " + entry.getKey());
                if (!first) out.append(',');
                first = false;
                quote(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            out.append('[');
            boolean first = true;
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(out, item);
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    if (i > 0) out.append(',');
                    write(out, Array.get(value, i));
                }
            }
            out.append(']');
        } else throw new IllegalArgumentException("Cannot encode " + value.getClass().getName());
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    // Control characters and the JavaScript line separators are escaped.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
