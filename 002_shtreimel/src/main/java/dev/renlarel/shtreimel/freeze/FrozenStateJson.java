/*
 * Turns a UUID-keyed map of frozen states into a JSON array of objects, and reads such an array
 * back into a map. Each object has uuid, dim, pos and orient fields. toJson writes one line per
 * entry in a fixed format. fromJson walks the text with the nested JsonParser, whose single index
 * is shared by every read, so the calls must follow the order the text is laid out in.
 */
package dev.renlarel.shtreimel.freeze;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Hand-written JSON marshalling for the frozen.json schema.
 */
public final class FrozenStateJson {

    private FrozenStateJson() {}

    /**
     * Array order follows the map's iteration order. An empty map gives "[", a blank line, then
     * "]". Numbers are rounded to six decimals, so a round trip keeps only about 1e-6 precision.
     */
    public static String toJson(Map<UUID, FrozenState> freezeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        boolean first = true;
        for (var e : freezeList.entrySet()) {
            // A separator goes before every entry except the first, so no trailing comma is
            // written.
            if (!first) sb.append(",\n");
            first = false;
            var fp = e.getValue();
            // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is; readNumber
            // only accepts '.'.
            sb.append(String.format(Locale.ROOT,
                    "  {\"uuid\":\"%s\",\"dim\":\"%s\",\"pos\":[%.6f,%.6f,%.6f],\"orient\":[%.6f,%.6f,%.6f,%.6f]}",
                    e.getKey(),
                    fp.dim.location(),
                    fp.position.x, fp.position.y, fp.position.z,
                    fp.orientation.x, fp.orientation.y, fp.orientation.z, fp.orientation.w));
        }
        sb.append("\n]\n");
        return sb.toString();
    }

    public static Map<UUID, FrozenState> fromJson(String input) {
        Map<UUID, FrozenState> out = new HashMap<>();
        var parser = new JsonParser(input);
        parser.skipWhitespace();
        // Text that does not start with '[', such as an empty string, yields an empty map instead
        // of an error.
        if (!parser.consume('[')) return out;
        while (true) {
            parser.skipWhitespace();
            // Commas after elements are consumed only if present, so both a trailing comma and a
            // missing comma are accepted.
            if (parser.consume(']')) break;
            parser.skipWhitespace();
            parser.expect('{');
            UUID uuid = null;
            ResourceKey<Level> dim = null;
            // These zeros stay as defaults when pos or orient is absent, so a missing orient gives
            // an all-zero quaternion.
            double px = 0, py = 0, pz = 0;
            double ox = 0, oy = 0, oz = 0, ow = 0;
            while (true) {
                parser.skipWhitespace();
                if (parser.consume('}')) break;
                String key = parser.readString();
                parser.skipWhitespace();
                parser.expect(':');
                parser.skipWhitespace();
                switch (key) {
                    // UUID.fromString throws on a malformed id, which aborts the whole parse.
                    case "uuid" -> uuid = UUID.fromString(parser.readString());
                    case "dim" -> {
                        var loc = ResourceLocation.parse(parser.readString());
                        dim = ResourceKey.create(Registries.DIMENSION, loc);
                    }
                    case "pos" -> {
                        parser.expect('[');
                        px = parser.readNumber(); parser.skipWhitespace(); parser.expect(',');
                        py = parser.readNumber(); parser.skipWhitespace(); parser.expect(',');
                        pz = parser.readNumber(); parser.skipWhitespace(); parser.expect(']');
                    }
                    case "orient" -> {
                        parser.expect('[');
                        ox = parser.readNumber(); parser.skipWhitespace(); parser.expect(',');
                        oy = parser.readNumber(); parser.skipWhitespace(); parser.expect(',');
                        oz = parser.readNumber(); parser.skipWhitespace(); parser.expect(',');
                        ow = parser.readNumber(); parser.skipWhitespace(); parser.expect(']');
                    }
                    default -> {
                        // unknown field, ignore
                    }
                }
                parser.skipWhitespace();
                parser.consume(',');
            }
            // An object missing uuid or dim is dropped. If a uuid repeats, the later object
            // replaces the earlier one.
            if (uuid != null && dim != null) {
                out.put(uuid, new FrozenState(dim, new Vector3d(px, py, pz), new Quaterniond(ox, oy, oz, ow)));
            }
            parser.skipWhitespace();
            parser.consume(',');
        }
        return out;
    }

    // ---- minimal JSON tokeniser, sufficient for the fixed schema ----

    private static final class JsonParser {
        final String json;
        /**
         * This is the read cursor that every method advances; nothing ever moves it back.
         */
        int index = 0;

        JsonParser(String json) { this.json = json; }

        void skipWhitespace() {
            while (index < json.length() && Character.isWhitespace(json.charAt(index))) index++;
        }

        /**
         * Whitespace is skipped first, so callers may omit skipWhitespace before it.
         */
        boolean consume(char c) {
            skipWhitespace();
            if (index < json.length() && json.charAt(index) == c) {
                index++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!consume(c)) {
                // The reported index is the position after any skipped whitespace.
                throw new IllegalArgumentException("expected '" + c + "' at " + index);
            }
        }

        String readString() {
            skipWhitespace();
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (index < json.length()) {
                char c = json.charAt(index++);
                if (c == '"') return sb.toString();
                if (c == '\\') {
                    sb.append(json.charAt(index++));
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        double readNumber() {
            skipWhitespace();
            int start = index;
            while (index < json.length()) {
                char c = json.charAt(index);
                // Characters that can appear in a number are taken greedily, so "1.5," stops at
                // the comma. Double.parseDouble then rejects an empty or malformed run with
                // NumberFormatException.
                if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                    index++;
                } else {
                    break;
                }
            }
            return Double.parseDouble(json.substring(start, index));
        }
    }
}
