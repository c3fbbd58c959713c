package dev.renlarel.shtreimel.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DimensionConfigResolver {
    private static final Logger logger = LoggerFactory.getLogger("shtreimel.config");
    private static final long reloadIntervalMs = 5_000L;

    private static final Map<ResourceKey<Level>, Map<String, Object>> overrides =
            new ConcurrentHashMap<>();
    private static final AtomicLong lastReloadMs = new AtomicLong(-1L);
    @Nullable private static volatile Path overridesPath;

    private DimensionConfigResolver() {}

    public static void bind(MinecraftServer server) {
        try {
            Path worldDir = server.getWorldPath(LevelResource.ROOT);
            overridesPath = worldDir.resolve("shtreimel").resolve("dimension-overrides.json");
            // The first load runs on the calling thread, so overrides are present before the first
            // lookup. Any failure is logged and never thrown out of bind.
            reload(true);
        } catch (Throwable t) {
            logger.warn("DimensionConfigResolver bind failed: {}", t.toString());
        }
    }

    /**
     * Resetting the timestamp to -1 makes the next bind plus lookup reload at once. A reload
     * already queued returns early because the path is null.
     */
    public static void unbind() {
        overridesPath = null;
        overrides.clear();
        lastReloadMs.set(-1L);
    }

    @Nullable
    public static Boolean overrideBoolean(ResourceKey<Level> dim, String key) {
        Object v = lookup(dim, key);
        // A value of the wrong type reads as absent, the same as a missing key.
        return v instanceof Boolean b ? b : null;
    }

    @Nullable
    public static Double overrideDouble(ResourceKey<Level> dim, String key) {
        Object v = lookup(dim, key);
        return v instanceof Number n ? n.doubleValue() : null;
    }

    @Nullable
    public static Integer overrideInt(ResourceKey<Level> dim, String key) {
        Object v = lookup(dim, key);
        // A fractional value is truncated, so 2.9 reads as 2. A long outside the int range wraps.
        return v instanceof Number n ? n.intValue() : null;
    }

    @Nullable
    private static Object lookup(ResourceKey<Level> dim, String key) {
        Path p = overridesPath;
        if (p == null) return null;
        reloadIfStale();
        Map<String, Object> perDim = overrides.get(dim);
        if (perDim == null) return null;
        return perDim.get(key);
    }

    // Schedules at most one background reload per interval.
    private static void reloadIfStale() {
        long now = System.currentTimeMillis();
        long last = lastReloadMs.get();
        // A last value of -1 (unbound) or 0 never counts as fresh, so the first lookup after bind
        // or unbind always tries a reload.
        if (last > 0 && (now - last) < reloadIntervalMs) return;
        // Only the caller that wins this swap submits a reload, so threads that read the same
        // stale timestamp do not all queue one. A losing caller just returns and keeps reading the
        // current map.
        if (!lastReloadMs.compareAndSet(last, now)) return;
        // Lookups never block on file I/O; they read the previous map until the background reload
        // swaps in new entries. submit drops the request while an earlier reload with the same
        // key is still pending.
        OpsAsync.submit("dimconfig.reload", () -> reload(false));
    }

    static void reload(boolean initialLoad) {
        Path p = overridesPath;
        if (p == null) return;
        try {
            // A deleted file clears all overrides, while an unreadable or malformed file keeps the
            // last good ones.
            if (!Files.exists(p)) {
                overrides.clear();
                return;
            }
            String json = Files.readString(p, StandardCharsets.UTF_8);
            Map<ResourceKey<Level>, Map<String, Object>> parsed = parseOverrides(json);
            // The file is parsed fully before the map is touched, so a parse failure leaves the
            // old overrides in place. Dimensions no longer listed are dropped and the rest replaced
            // one by one, so a concurrent reader sees the old or the new entry, never none.
            overrides.keySet().retainAll(parsed.keySet());
            overrides.putAll(parsed);
            logger.debug("Loaded dimension-overrides.json with {} dim entries", parsed.size());
        } catch (IOException io) {
            logger.warn("Could not read dimension-overrides.json: {}", io.toString());
        } catch (Throwable t) {
            logger.warn("dimension-overrides.json parse failed: {}", t.toString());
        }
    }

    /**
     * Returns an empty map when the text does not start with '{'. A dim key that ResourceLocation
     * rejects is logged and skipped, but any syntax error throws and aborts the whole parse.
     */
    static Map<ResourceKey<Level>, Map<String, Object>> parseOverrides(String json) {
        Map<ResourceKey<Level>, Map<String, Object>> out = new HashMap<>();
        JsonParser parser = new JsonParser(json);
        parser.skipWhitespace();
        if (!parser.consume('{')) {
            return out;
        }
        while (true) {
            parser.skipWhitespace();
            if (parser.consume('}')) break;
            String dimKey = parser.readString();
            parser.skipWhitespace();
            if (!parser.consume(':')) throw new IllegalArgumentException("expected ':' after dim key");
            parser.skipWhitespace();
            if (!parser.consume('{')) throw new IllegalArgumentException("expected '{' after dim key");
            Map<String, Object> entryMap = new HashMap<>();
            while (true) {
                parser.skipWhitespace();
                if (parser.consume('}')) break;
                String k = parser.readString();
                parser.skipWhitespace();
                if (!parser.consume(':')) throw new IllegalArgumentException("expected ':' after key");
                parser.skipWhitespace();
                Object v = parser.readValue();
                entryMap.put(k, v);
                parser.skipWhitespace();
                // Commas between entries are optional: after a value the loop looks for '}' or the
                // next key string.
                if (parser.consume(',')) continue;
            }
            try {
                ResourceLocation rl = ResourceLocation.parse(dimKey);
                out.put(ResourceKey.create(Registries.DIMENSION, rl), entryMap);
            } catch (Throwable t) {
                logger.warn("Skipping override entry with invalid dim key '{}': {}", dimKey, t.toString());
            }
            parser.skipWhitespace();
            // A trailing comma before '}' is accepted.
            parser.consume(',');
        }
        return out;
    }

    // Minimal reader for the overrides file: nested objects of scalar values.
    private static final class JsonParser {
        final String json;
        int pos = 0;

        JsonParser(String json) { this.json = json; }

        void skipWhitespace() {
            while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) pos++;
        }

        boolean consume(char ch) {
            if (pos < json.length() && json.charAt(pos) == ch) { pos++; return true; }
            return false;
        }

        String readString() {
            skipWhitespace();
            if (!consume('"')) throw new IllegalArgumentException("expected string at index " + pos);
            StringBuilder sb = new StringBuilder();
            while (pos < json.length()) {
                char c = json.charAt(pos++);
                if (c == '\\') {
                    if (pos >= json.length()) throw new IllegalArgumentException("trailing backslash");
                    char n = json.charAt(pos++);
                    switch (n) {
                        case '"' -> sb.append('"');
                        case '\\' -> sb.append('\\');
                        case '/' -> sb.append('/');
                        case 'n' -> sb.append('\n');
                        case 'r' -> sb.append('\r');
                        case 't' -> sb.append('\t');
                        default -> throw new IllegalArgumentException("bad escape: \\" + n);
                    }
                } else if (c == '"') {
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        /**
         * Only scalars are read. A nested object or array, or a "t"/"f" that is not true or false,
         * falls through to the number scan and fails as a bad number.
         */
        Object readValue() {
            skipWhitespace();
            if (pos >= json.length()) throw new IllegalArgumentException("EOF in value");
            char c = json.charAt(pos);
            if (c == '"') return readString();
            if (c == 't' || c == 'f') {
                if (json.startsWith("true", pos))  { pos += 4; return Boolean.TRUE; }
                if (json.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            }
            // A JSON null is stored as a null map value, so lookup returns null just as for an
            // absent key.
            if (c == 'n' && json.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < json.length() && "-+0123456789.eE".indexOf(json.charAt(pos)) >= 0) pos++;
            String num = json.substring(start, pos);
            try {
                // A number with a dot or exponent becomes a Double and any other becomes a Long,
                // so "3" is 3L and "3.0" is 3.0d. Both pass the Number checks in the getters.
                if (num.contains(".") || num.contains("e") || num.contains("E")) {
                    return Double.parseDouble(num);
                }
                return Long.parseLong(num);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("bad number: " + num);
            }
        }
    }
}
