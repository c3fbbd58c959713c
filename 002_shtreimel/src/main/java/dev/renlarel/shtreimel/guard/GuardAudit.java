package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.Shtreimel;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters plus an in-memory structured audit trail for guard actions.
 *
 * <h3>Audit</h3>
 * With {@link GuardSettings#auditEnabled} on, every recorded action also
 * emits one line via {@link Shtreimel#auditLog()}:
 * <pre>{@code
 * AUDIT <action> result=<result> issuer=<actor>[(<player uuid>)] dim=<id>
 *   [sublevel_uuid=<uuid>] [pos=<x,y,z>] [repeats=<n>] detail="<text>" ts=<Instant> mod=shtreimel
 * }</pre>
 *
 * <h3>Noise control</h3>
 * Entries for the same {@code action + actor + dimension + 16-block-chunk} are
 * suppressed for {@link GuardSettings#auditCooldownSeconds}; suppressed repeats
 * are counted and appended as {@code repeats=N} on the next entry. Only the
 * counters bypass the cooldown; the in-memory ring of recent entries and the log
 * line are both suppressed.
 *
 * <p>The ring keeps the last {@link GuardSettings#auditRecent} entries (at least
 * 16). The cooldown keys and ring are bounded. All state is guarded by
 * {@code synchronized (GuardAudit.class)}.
 */
public final class GuardAudit {
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.guard");

    private GuardAudit() {
    }

    /** One recent audit event. */
    public record Entry(Instant time, String action, String actor, @Nullable UUID player,
                        @Nullable UUID ship, String dimension,
                        @Nullable BlockPos pos, String detail, int repeats) {
        public String render() {
            StringBuilder sb = new StringBuilder(160);
            sb.append(action).append(' ').append(actor);
            if (pos != null) sb.append(" at ").append(pos.getX()).append(' ')
                    .append(pos.getY()).append(' ').append(pos.getZ());
            sb.append(" in ").append(dimension);
            if (!detail.isEmpty()) sb.append(" (").append(detail).append(')');
            if (repeats > 1) sb.append(" x").append(repeats);
            return sb.toString();
        }

        public @Nullable UUID player() {
            return player;
        }

        public @Nullable UUID ship() {
            return ship;
        }

        public @Nullable BlockPos pos() {
            return pos;
        }
    }

    private static final int MAX_COOLDOWN_KEYS = 8192;

    private static final Deque<Entry> RECENT = new ArrayDeque<>();

    /** cooldown key -> {lastLoggedMillis, suppressedRepeats} */
    private static final Map<String, long[]> COOLDOWN = new HashMap<>();

    private static long deniedTotal;
    private static long suppressedDropsTotal;
    private static long governorTotal;

    public static synchronized long deniedTotal() {
        return deniedTotal;
    }

    public static synchronized long suppressedDropsTotal() {
        return suppressedDropsTotal;
    }

    public static synchronized long governorTotal() {
        return governorTotal;
    }

    /** Newest-first recent audit entries. */
    public static synchronized List<Entry> recent(int limit) {
        List<Entry> out = new ArrayList<>(Math.min(limit, RECENT.size()));
        Iterator<Entry> it = RECENT.descendingIterator();
        while (it.hasNext() && out.size() < limit) out.add(it.next());
        return out;
    }

    public static synchronized void clear() {
        RECENT.clear();
        COOLDOWN.clear();
        deniedTotal = 0;
        suppressedDropsTotal = 0;
        governorTotal = 0;
    }

    public static void denied(String kind, Principal principal, ResourceKey<Level> dimension,
                              @Nullable BlockPos pos, String detail) {
        // Counters are updated before record() so they count every call, including ones the
        // cooldown suppresses.
        synchronized (GuardAudit.class) {
            deniedTotal++;
        }
        record("guard.deny:" + kind, "denied", principal.label(), principal.owner(),
                principal.ship(), dimension, pos, detail);
    }

    /**
     * Records item/xp drops from a moved block that were suppressed. Repeats from
     * the same player/chunk are cooldown-collapsed like every other action.
     */
    public static void suppressedDrops(int count, @Nullable UUID player, @Nullable UUID ship,
                                       ResourceKey<Level> dimension, @Nullable BlockPos pos) {
        synchronized (GuardAudit.class) {
            suppressedDropsTotal += count;
        }
        record("dupe.suppressed", "blocked", player == null ? "system" : player.toString(),
                player, ship, dimension, pos, count + " item/xp drop(s) from a moved block");
    }

    /** Records a governor intervention on a ship. */
    public static void governor(String kind, UUID ship, ResourceKey<Level> dimension, String detail) {
        synchronized (GuardAudit.class) {
            governorTotal++;
        }
        record("safety." + kind, "applied", "ship:" + ship, null, ship, dimension, null, detail);
    }

    /** Records an arbitrary structured event. */
    public static void event(String action, String result, String actor, @Nullable UUID player,
                             @Nullable UUID ship, ResourceKey<Level> dimension,
                             @Nullable BlockPos pos, String detail) {
        record(action, result, actor, player, ship, dimension, pos, detail);
    }

    /** Writes a line for a claim provider that has been disabled. */
    public static void providerFailed(String provider, Throwable error) {
        writeLine(String.format(java.util.Locale.ROOT,
                "AUDIT guard.provider_failed result=disabled issuer=system provider=%s error=%s ts=%s mod=%s",
                provider, token(error.toString()), Instant.now(), "shtreimel"));
    }

    private static void record(String action, String result, String actor,
                               @Nullable UUID player, @Nullable UUID ship,
                               ResourceKey<Level> dimension, @Nullable BlockPos pos,
                               String detail) {
        String dim = dimension.location().toString();
        long chunk = pos == null ? 0L
                : (((long) (pos.getX() >> 4)) << 32) ^ (pos.getZ() >> 4);
        String key = action + "|" + actor + "|" + dim + "|" + chunk;
        long now = System.currentTimeMillis();
        // Negative settings are clamped to 0, which turns the cooldown off so every entry is
        // recorded.
        long cooldownMs = Math.max(0, GuardSettings.auditCooldownSeconds) * 1000L;
        int repeats = 1;

        synchronized (GuardAudit.class) {
            long[] state = COOLDOWN.get(key);
            // Within the cooldown only the suppressed counter grows; neither the ring nor the log
            // line is written.
            if (state != null && now - state[0] < cooldownMs) {
                state[1]++;
                return;
            }
            // The reported count includes this entry: 3 suppressed repeats give repeats=4.
            if (state != null) repeats = (int) Math.min(Integer.MAX_VALUE, state[1] + 1);
            // Clearing everything at the cap keeps memory bounded but resets every pending repeat
            // count.
            if (COOLDOWN.size() >= MAX_COOLDOWN_KEYS) COOLDOWN.clear();
            COOLDOWN.put(key, new long[]{now, 0});

            Entry entry = new Entry(Instant.ofEpochMilli(now), action, actor, player, ship, dim,
                    pos == null ? null : pos.immutable(), detail, repeats);
            RECENT.addLast(entry);
            // The floor of 16 applies even when the setting is smaller or negative.
            int limit = Math.max(16, GuardSettings.auditRecent);
            while (RECENT.size() > limit) RECENT.removeFirst();
        }

        // The ring is filled even with auditing off, so recent() still works; only the log line
        // depends on the setting.
        if (!GuardSettings.auditEnabled) return;
        StringBuilder sb = new StringBuilder(256);
        sb.append("AUDIT ").append(action)
                .append(" result=").append(result)
                .append(" issuer=").append(token(actor));
        if (player != null) sb.append('(').append(player).append(')');
        sb.append(" dim=").append(dim);
        if (ship != null) sb.append(" sublevel_uuid=").append(ship);
        if (pos != null) sb.append(" pos=").append(pos.getX()).append(',').append(pos.getY()).append(',').append(pos.getZ());
        if (repeats > 1) sb.append(" repeats=").append(repeats);
        sb.append(" detail=\"").append(text(detail)).append('"')
                .append(" ts=").append(Instant.ofEpochMilli(now))
                .append(" mod=").append("shtreimel");
        writeLine(sb.toString());
    }

    private static void writeLine(String line) {
        try {
            Shtreimel.instance().auditLog().recordLine(line);
        } catch (Throwable t) {
            // Audit log unavailable: fall back to the plain logger.
            LOG.info("{}", line);
        }
    }

    private static String token(String value) {
        // Whitespace and parentheses are replaced so the value stays one token and cannot imitate
        // the "(uuid)" suffix of issuer.
        return value.replaceAll("\\s+", "_").replace('(', '[').replace(')', ']');
    }

    private static String text(String value) {
        // Newlines and double quotes are removed so the detail cannot break the single line or the
        // quoted field.
        return value.replace('\n', ' ').replace('\r', ' ').replace('"', '\'');
    }
}
