/*
 * Compares two snapshot JSON documents by sub-level UUID and sorts the differences into appeared,
 * disappeared and changed lists. diff reads each file through parse, which hands the text to
 * parseString. parseString walks the top-level object with a JsonCursor, descends only into the
 * "dimensions" array and its "subLevels" arrays, and skips every other value. Each sub-level
 * becomes an Entry tagged with the dimension name read before it. The two resulting maps are
 * compared key by key, and renderChat turns a Result into a count line.
 */
package dev.renlarel.shtreimel.observability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Snapshot comparison: parses two shtreimel snapshot JSON files and reports
 * which sub-levels appeared, disappeared, or changed in suspect score.
 *
 * <p>The parser here is intentionally minimal and tuned to the snapshot
 * fields it needs rather than a general JSON library.
 */
public final class SnapshotDiff {
    private SnapshotDiff() {}

    /**
     * One parsed sub-level; name is null and suspect and load are zero when the snapshot omits
     * those fields.
     */
    public record Entry(String dim, String uuid, String name, int suspect, double load) {}

    public record Result(
        List<Entry> appeared,
        List<Entry> disappeared,
        List<Change> changed
    ) {}

    /**
     * suspectDelta is after.suspect minus before.suspect, so a rise from 3 to 7 gives 4 and a drop
     * gives a negative value.
     */
    public record Change(
        Entry before,
        Entry after,
        int suspectDelta
    ) {}

    /**
     * Loads two snapshot files from disk and computes a diff.
     *
     * @throws java.io.IOException when files cannot be read
     * @throws IllegalArgumentException when the JSON shape is unrecognised
     */
    public static Result diff(Path pathA, Path pathB, int suspectDeltaThreshold) throws IOException {
        // Both files are fully parsed before any comparison, so a failure in either one stops the
        // diff with that exception.
        Map<String, Entry> a = parse(pathA);
        Map<String, Entry> b = parse(pathB);

        List<Entry> appeared = new ArrayList<>();
        List<Entry> disappeared = new ArrayList<>();
        List<Change> changed = new ArrayList<>();

        for (Map.Entry<String, Entry> e : b.entrySet()) {
            if (!a.containsKey(e.getKey())) {
                appeared.add(e.getValue());
            } else {
                Entry prev = a.get(e.getKey());
                Entry now = e.getValue();
                int delta = now.suspect - prev.suspect;
                // The threshold applies to the magnitude, so with threshold 2 both +3 and -3 are
                // reported; a threshold of 0 or below reports every UUID present in both
                // snapshots, even unchanged ones.
                if (Math.abs(delta) >= suspectDeltaThreshold) {
                    changed.add(new Change(prev, now, delta));
                }
            }
        }
        // A second pass over the older map is needed because only its keys missing from the newer
        // map count as disappeared; list order follows HashMap iteration and is not sorted.
        for (Map.Entry<String, Entry> e : a.entrySet()) {
            if (!b.containsKey(e.getKey())) {
                disappeared.add(e.getValue());
            }
        }
        return new Result(appeared, disappeared, changed);
    }

    /** Walks the snapshot JSON and produces one {@link Entry} per sub-level, keyed by UUID. */
    static Map<String, Entry> parse(Path file) throws IOException {
        String json = Files.readString(file, StandardCharsets.UTF_8);
        return parseString(json);
    }

    /** Parses snapshot JSON given as a string. */
    public static Map<String, Entry> parseString(String json) {
        // Keyed by uuid in a HashMap, so entry order does not follow the file.
        Map<String, Entry> out = new HashMap<>();
        JsonCursor c = new JsonCursor(json);
        c.skipWs();
        // Input that does not start with an object yields an empty map rather than an error.
        if (!c.eat('{')) return out;
        while (true) {
            c.skipWs();
            // If the input runs out before the closing brace, readStr throws
            // IllegalArgumentException because no opening quote is found.
            if (c.eat('}')) break;
            String topKey = c.readStr();
            c.skipWs();
            c.expect(':');
            c.skipWs();
            if ("dimensions".equals(topKey)) {
                parseDimensions(c, out);
            } else {
                c.skipValue();
            }
            c.skipWs();
            // The comma is optional here, so missing separators between members are tolerated
            // rather than rejected.
            c.eat(',');
        }
        return out;
    }

    private static void parseDimensions(JsonCursor c, Map<String, Entry> out) {
        c.expect('[');
        while (true) {
            c.skipWs();
            if (c.eat(']')) return;
            c.skipWs();
            c.expect('{');
            // Inside each dimension object, dim must come before subLevels; sub-levels parsed
            // before it are tagged with the placeholder "?".
            String dim = "?";
            while (true) {
                c.skipWs();
                // The closing brace ends this dimension object and consumes the comma that
                // separates it from the next one.
                if (c.eat('}')) { c.skipWs(); c.eat(','); break; }
                String k = c.readStr();
                c.skipWs();
                c.expect(':');
                c.skipWs();
                switch (k) {
                    case "dim" -> dim = c.readStr();
                    case "subLevels" -> parseSubLevels(c, dim, out);
                    default -> c.skipValue();
                }
                c.skipWs();
                c.eat(',');
            }
        }
    }

    private static void parseSubLevels(JsonCursor c, String dim, Map<String, Entry> out) {
        c.expect('[');
        while (true) {
            c.skipWs();
            if (c.eat(']')) return;
            c.skipWs();
            c.expect('{');
            String uuid = null, name = null;
            int suspect = 0;
            double load = 0.0;
            while (true) {
                c.skipWs();
                if (c.eat('}')) { c.skipWs(); c.eat(','); break; }
                String k = c.readStr();
                c.skipWs();
                c.expect(':');
                c.skipWs();
                switch (k) {
                    case "uuid" -> uuid = c.readStr();
                    case "name" -> name = c.readStr();
                    // A fractional score is truncated by the cast, so 4.9 becomes 4.
                    case "suspectScore" -> suspect = (int) c.readNum();
                    case "loadIndex" -> load = c.readNum();
                    default -> c.skipValue();
                }
                c.skipWs();
                c.eat(',');
            }
            // Sub-levels without a uuid are dropped, and a repeated uuid, even in another
            // dimension, replaces the earlier entry.
            if (uuid != null) out.put(uuid, new Entry(dim, uuid, name, suspect, load));
        }
    }

    /** Renders a one-line summary of a {@link Result} for chat. */
    public static String renderChat(Result r) {
        StringBuilder sb = new StringBuilder();
        // Only the three list sizes are shown, for example appeared=2  disappeared=0  changed=1.
        sb.append(String.format(Locale.ROOT,
            "appeared=%d  disappeared=%d  changed=%d",
            r.appeared.size(), r.disappeared.size(), r.changed.size()));
        return sb.toString();
    }

    /** Tiny hand-rolled JSON cursor — enough to extract the snapshot fields we need. */
    private static final class JsonCursor {
        /**
         * i is the read position and only moves forward, apart from the single step back in
         * skipValue.
         */
        final String s; int i = 0;
        JsonCursor(String s) { this.s = s; }
        void skipWs() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        /**
         * Leading whitespace is skipped first, so callers need not call skipWs before eat or
         * expect; on a mismatch the position is left unchanged.
         */
        boolean eat(char c) { skipWs(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i); }
        String readStr() {
            skipWs();
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char ch = s.charAt(i++);
                if (ch == '"') return sb.toString();
                if (ch == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 'r' -> sb.append('\r');
                        case 't' -> sb.append('\t');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        // Any other escaped character is kept literally, which covers \" \\ and
                        // \/.
                        default -> sb.append(e);
                    }
                    continue;
                }
                sb.append(ch);
            }
            throw new IllegalArgumentException("unterminated string");
        }
        double readNum() {
            skipWs();
            int start = i;
            while (i < s.length() && "-+0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            // Scans only sign, digit, dot and exponent characters, so -1.5e3 gives -1500.0; a
            // value such as null or true yields an empty substring and parseDouble throws
            // NumberFormatException.
            return Double.parseDouble(s.substring(start, i));
        }
        /**
         * Advances past one value of any kind without building it, leaving the cursor just after
         * it.
         */
        void skipValue() {
            skipWs();
            if (i >= s.length()) return;
            char c = s.charAt(i);
            if (c == '"') { readStr(); return; }
            if (c == '[' || c == '{') {
                char open = c;
                char close = open == '[' ? ']' : '}';
                int depth = 1;
                i++;
                // Depth counts only the bracket type that opened the value; the other bracket type
                // balances on its own in well-formed input.
                while (i < s.length() && depth > 0) {
                    char ch = s.charAt(i++);
                    // Stepping back lets readStr see the opening quote, and consuming the whole
                    // string keeps brackets inside strings from changing the depth.
                    if (ch == '"') { i--; readStr(); continue; }
                    if (ch == open) depth++;
                    else if (ch == close) depth--;
                }
                return;
            }
            // primitive: read until next ',' / '}' / ']' / whitespace
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (ch == ',' || ch == '}' || ch == ']' || Character.isWhitespace(ch)) break;
                i++;
            }
        }
    }
}
