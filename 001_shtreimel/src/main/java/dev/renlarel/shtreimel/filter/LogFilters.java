/*
 * Checks a log line against up to three optional criteria and turns a short duration text into
 * milliseconds. The matches method tests each non-null criterion in turn: timestamp bound, then
 * issuer, then sublevel UUID. It returns false at the first criterion that fails, so when all
 * three are null every line passes.
 */
package dev.renlarel.shtreimel.filter;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class LogFilters {

    /**
     * The captured value runs up to the next whitespace and must later parse with Instant.parse,
     * so it has to be an ISO-8601 instant.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\bts=([^\\s]+)");
    /**
     * The capture stops at whitespace or '(', so "issuer=abc(1)" yields "abc".
     */
    private static final Pattern ISSUER_PATTERN = Pattern.compile("\\bissuer=([^\\s(]+)");
    /**
     * Only exactly 36 hex digits or dashes match, the length of a dashed UUID.
     */
    private static final Pattern SUBLEVEL_PATTERN = Pattern.compile("\\bsublevel_uuid=([0-9a-fA-F-]{36})");

    private LogFilters() {}

    public static boolean matches(String line, @Nullable Long sinceMillis, @Nullable String issuer, @Nullable String sublevelUuid) {
        if (sinceMillis != null) {
            Matcher matcher = TIMESTAMP_PATTERN.matcher(line);
            // Once a lower bound is given, a line with no ts field is rejected rather than let
            // through.
            if (!matcher.find()) {
                return false;
            }
            try {
                var instant = Instant.parse(matcher.group(1));
                // The bound is inclusive: a line stamped exactly at sinceMillis passes.
                if (instant.toEpochMilli() < sinceMillis) {
                    return false;
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
        if (issuer != null) {
            Matcher matcher = ISSUER_PATTERN.matcher(line);
            if (!matcher.find()) return false;
            // This is a case-sensitive substring test, so "ab" matches issuer "xabc".
            if (!matcher.group(1).contains(issuer)) return false;
        }
        if (sublevelUuid != null) {
            Matcher matcher = SUBLEVEL_PATTERN.matcher(line);
            if (!matcher.find()) return false;
            // UUID hex is compared without regard to case.
            if (!matcher.group(1).equalsIgnoreCase(sublevelUuid)) return false;
        }
        return true;
    }

    public static long parseDuration(String input) {
        if (input == null || input.isEmpty()) {
            throw new IllegalArgumentException("empty duration");
        }
        // The last character is the unit and the rest is the count, so "90m" gives 90 × 60 000 = 5
        // 400 000 ms. A lone "s" leaves an empty number, which Long.parseLong rejects with
        // NumberFormatException.
        var unit = input.charAt(input.length() - 1);
        long value = Long.parseLong(input.substring(0, input.length() - 1));
        return switch (unit) {
            case 's' -> value * 1000L;
            case 'm' -> value * 60_000L;
            case 'h' -> value * 3_600_000L;
            case 'd' -> value * 86_400_000L;
            default -> throw new IllegalArgumentException("bad duration suffix; use s/m/h/d");
        };
    }
}
