/*
 * Filters audit text lines by timestamp, issuer and sub-level UUID, using regexes that extract the
 * ts=, issuer= and sublevel_uuid= fields written by AuditRecord.toLine. It also converts short
 * duration strings such as 2d into milliseconds for use with the since filter.
 */
package dev.renlarel.shtreimel.audit;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Text-based query over audit log lines. */
public final class AuditQuery
{
    private static final Pattern TS_PAT = Pattern.compile("\\bts=([^\\s]+)");
    /**
     * The issuer capture stops at whitespace or '(', so Builder(uuid) yields Builder, dropping the
     * UUID part that describeSource appends.
     */
    private static final Pattern ISSUER_PAT = Pattern.compile("\\bissuer=([^\\s(]+)");
    private static final Pattern UUID_PAT = Pattern.compile("\\bsublevel_uuid=([0-9a-fA-F-]{36})");

    private AuditQuery()
    {
    }

    /** Whether a textual audit line matches the given filter. */
    public static boolean matches(final String line,
                                  final @Nullable Long sinceMs,
                                  final @Nullable String byName,
                                  final @Nullable String subUuid)
    {
        // Each non-null filter must pass, and null filters are skipped, so all nulls accept every
        // line. A missing or unparseable field rejects the line.
        if (sinceMs != null)
        {
            final Matcher m = TS_PAT.matcher(line);
            if (!m.find()) return false;
            try
            {
                final long lineMs = Instant.parse(m.group(1)).toEpochMilli();
                if (lineMs < sinceMs) return false;
            }
            catch (final Throwable t)
            {
                return false;
            }
        }
        if (byName != null)
        {
            final Matcher m = ISSUER_PAT.matcher(line);
            if (!m.find()) return false;
            // Substring match, case-sensitive: byName uild matches issuer Builder, but build does
            // not.
            if (!m.group(1).contains(byName)) return false;
        }
        if (subUuid != null)
        {
            final Matcher m = UUID_PAT.matcher(line);
            if (!m.find()) return false;
            if (!m.group(1).equalsIgnoreCase(subUuid)) return false;
        }
        return true;
    }

    /** Parse a duration string like {@code "1h"}, {@code "30m"}, {@code "2d"} into milliseconds. */
    public static long parseDurationMs(final String s)
    {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("empty duration");
        // The last character is the unit and the rest is the count: 30m gives 30 * 60000 =
        // 1800000. A bare m fails in parseLong with a NumberFormatException.
        final char suffix = s.charAt(s.length() - 1);
        final long n = Long.parseLong(s.substring(0, s.length() - 1));
        return switch (suffix)
        {
            case 's' -> n * 1000L;
            case 'm' -> n * 60_000L;
            case 'h' -> n * 3_600_000L;
            case 'd' -> n * 86_400_000L;
            default -> throw new IllegalArgumentException("bad duration suffix; use s/m/h/d");
        };
    }
}
