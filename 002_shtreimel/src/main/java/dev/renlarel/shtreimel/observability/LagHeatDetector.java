/*
 * Looks for dimensions whose physics EWMA stays hot, then logs which sub-levels look most
 * suspicious. At most once per second it walks every dimension in the timer snapshot.
 * Per-dimension overrides decide whether detection is on, the threshold and both cooldowns. Once a
 * dimension reaches the configured number of consecutive hot scans, all its sub-levels are scored
 * by HeuristicScorer and ranked, and the top ones not reported recently are logged. Any report in
 * a pass may trigger one throttled SnapshotWriter dump.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.DimensionConfigResolver;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches {@link PhysicsSliceTimer} snapshots and emits a heat-level report of the top-N most
 * physics-suspicious sub-levels whenever a dimension's EWMA stays above its configured threshold
 * for enough consecutive scans.
 *
 * <p>Output goes to the dedicated {@code shtreimel.lag} SLF4J logger so operators can route it to
 * a separate log file.
 */
public final class LagHeatDetector {
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.lag");
    /**
     * Size at which the per-sub-level warn table is emptied.
     */
    private static final int COOLDOWN_TABLE_CAP = 4096;

    /**
     * Wall-clock time of each dimension's last scan, used for the per-dimension scan cooldown.
     */
    private final Map<ResourceKey<Level>, Long> lastScanMs = new ConcurrentHashMap<>();
    /**
     * Hot-scan streak per dimension. Any cool or disabled scan removes the entry, so the streak
     * restarts from zero.
     */
    private final Map<ResourceKey<Level>, Integer> consecutiveHot = new ConcurrentHashMap<>();
    /**
     * Last report time per sub-level UUID, shared across dimensions, used for the repeat cooldown.
     */
    private final Map<UUID, Long> lastWarnMs = new ConcurrentHashMap<>();
    private long lastLoopMs = -1L;
    private long lastIncidentSnapshotMs = -1L;

    public void onServerTick(MinecraftServer server, SubLevelRegistry registry,
                             PhysicsSliceTimer timer) {
        if (!ShtreimelConfig.SPEC.isLoaded()) return;
        // A globally disabled detector still runs when any dimension in the snapshot is enabled by
        // an override.
        if (Boolean.FALSE.equals(ShtreimelConfig.LAG_DETECT_ENABLED.get())
                && timer.snapshot().keySet().stream().noneMatch(LagHeatDetector::resolvedEnabled)) return;

        // Throttle the expensive sub-level walk to at most once per second.
        long nowMs = System.currentTimeMillis();
        if (lastLoopMs > 0L && (nowMs - lastLoopMs) < 1_000L) return;
        lastLoopMs = nowMs;

        boolean emittedAny = false;
        for (var entry : timer.snapshot().entrySet()) {
            ResourceKey<Level> dim = entry.getKey();

            if (!resolvedEnabled(dim)) {
                consecutiveHot.remove(dim);
                continue;
            }

            long scanCooldownMs = resolvedScanCooldownSeconds(dim) * 1000L;
            Long lastScan = lastScanMs.get(dim);
            // The scan time is stored before the threshold test, so cool scans use up the cooldown
            // too. With a 5 s cooldown, a dimension is evaluated about every fifth one-second
            // pass.
            if (lastScan != null && (nowMs - lastScan) < scanCooldownMs) continue;
            lastScanMs.put(dim, nowMs);

            PhysicsSliceTimer.Stats stats = entry.getValue();
            long thresholdNanos = resolvedThresholdNanos(dim);
            // A threshold of zero or less turns detection off for the dimension; an override of
            // 2.5 ms becomes 2,500,000 ns.
            if (thresholdNanos <= 0L || stats.ewmaNanos() < thresholdNanos) {
                consecutiveHot.remove(dim);
                continue;
            }

            int requiredConsecutive = ShtreimelConfig.LAG_CONSECUTIVE_HOT_SCANS.get();
            // The stored counter keeps growing, and only the value compared is clamped. With a
            // requirement of 3, the first two hot scans are skipped, and the third and every later
            // hot scan reports.
            int consecutive = Math.min(
                requiredConsecutive,
                consecutiveHot.merge(dim, 1, Integer::sum)
            );
            if (consecutive < requiredConsecutive) continue;

            ServerSubLevelContainer container = registry.get(dim);
            ServerLevel level = server.getLevel(dim);
            if (container == null || level == null) continue;
            var all = container.getAllSubLevels();
            if (all.isEmpty()) continue;

            List<Scored> ranked = new ArrayList<>(container.getLoadedCount());
            for (ServerSubLevel sl : all) {
                try {
                    // A scoring failure drops only that sub-level from the ranking.
                    ranked.add(new Scored(sl, HeuristicScorer.score(level, sl)));
                } catch (Throwable ignored) { /* defensive: never let scoring crash the loop */ }
            }
            // Highest suspectScore first; the sort is stable, so ties keep the container's order.
            ranked.sort(Comparator.comparingInt((Scored s) -> s.score.suspectScore()).reversed());

            int n = ShtreimelConfig.LAG_SUSPECT_COUNT.get();
            long repeatCooldownMs = resolvedRepeatCooldownSeconds(dim) * 1000L;
            int emitted = 0;
            int rank = 0;
            // rank counts positions in the full ranking, including sub-levels skipped for
            // cooldown, so logged ranks can jump, for example 1 then 3. emitted counts only logged
            // entries.
            for (Scored s : ranked) {
                rank++;
                UUID id = s.subLevel.getUniqueId();
                Long lastWarn = lastWarnMs.get(id);
                if (lastWarn != null && (nowMs - lastWarn) < repeatCooldownMs) continue;
                // Reaching the cap empties the whole table, so every sub-level becomes reportable
                // again.
                if (lastWarnMs.size() >= COOLDOWN_TABLE_CAP) lastWarnMs.clear();  // crude GC
                lastWarnMs.put(id, nowMs);
                logHeat(dim, s, stats, rank);
                emittedAny = true;
                if (++emitted >= n) break;
            }
        }
        // A snapshot is considered once per pass, however many dimensions reported.
        if (emittedAny) {
            maybeCaptureIncidentSnapshot(server, registry, timer, nowMs);
        }
    }

    public void clear() {
        lastScanMs.clear();
        consecutiveHot.clear();
        lastWarnMs.clear();
        lastLoopMs = -1L;
        lastIncidentSnapshotMs = -1L;
    }

    /**
     * When the heat detector actually logs an incident, optionally queue a one-shot
     * {@link SnapshotWriter#dump} so the operator gets a paired snapshot taken at the time of the spike.
     *
     * <p>Throttled by {@link ShtreimelConfig#LAG_INCIDENT_SNAPSHOT_COOLDOWN_SECONDS} so a
     * sustained incident doesn't generate one snapshot per detector tick.
     */
    private void maybeCaptureIncidentSnapshot(MinecraftServer server, SubLevelRegistry registry,
                                              PhysicsSliceTimer timer, long nowMs) {
        if (Boolean.FALSE.equals(ShtreimelConfig.LAG_CAPTURE_INCIDENT_SNAPSHOT.get())) return;
        long cooldownMs = ShtreimelConfig.LAG_INCIDENT_SNAPSHOT_COOLDOWN_SECONDS.get() * 1000L;
        // lastIncidentSnapshotMs only moves when dump returns a file, so a dump that returns null
        // is tried again on the next reporting pass.
        if (lastIncidentSnapshotMs > 0L && (nowMs - lastIncidentSnapshotMs) < cooldownMs) return;
        var file = SnapshotWriter.dump(server, registry, timer,
            ShtreimelConfig.SNAPSHOT_SUBLEVEL_LIMIT.get());
        if (file != null) {
            lastIncidentSnapshotMs = nowMs;
            LOG.info("Queued lag-incident snapshot {}", file);
        }
    }

    /**
     * Builds one log line. Signals with weight zero or less are left out, and the rest show their
     * normalized value to two decimals. Locale.ROOT keeps a dot as the decimal separator, and any
     * exception is swallowed.
     */
    private static void logHeat(ResourceKey<Level> dim, Scored s, PhysicsSliceTimer.Stats stats, int rank) {
        try {
            ServerSubLevel sl = s.subLevel;
            var pos = sl.logicalPose().position();
            var bb = sl.boundingBox();
            // Bounding-box extents along each axis, shown as the bb dimensions.
            double dx = bb.maxX() - bb.minX();
            double dy = bb.maxY() - bb.minY();
            double dz = bb.maxZ() - bb.minZ();

            StringBuilder sigs = new StringBuilder();
            for (var e : s.score.signals().entrySet()) {
                if (e.getValue().weight() <= 0) continue;
                if (sigs.length() > 0) sigs.append(',');
                sigs.append(e.getKey()).append('=')
                    .append(String.format(Locale.ROOT, "%.2f", e.getValue().normalized()));
            }

            LOG.info(String.format(Locale.ROOT,
                "lag suspect rank=%d dim=%s ewma=%.2fms max60=%.2fms uuid=%s name=%s plot=(%d,%d) center=(%.1f,%.1f,%.1f) bb=%.1fx%.1fx%.1f suspect=%d signals=%s",
                rank,
                dim.location(),
                stats.ewmaMillis(),
                stats.maxInWindowMillis(),
                sl.getUniqueId(),
                sl.getName() == null ? "<unnamed>" : "\"" + sl.getName() + "\"",
                sl.getPlot().plotPos.x, sl.getPlot().plotPos.z,
                pos.x(), pos.y(), pos.z(),
                dx, dy, dz,
                s.score.suspectScore(),
                sigs
            ));
        } catch (Throwable ignored) { /* never throw out of the detector */ }
    }

    /**
     * A per-dimension boolean override wins over the global setting.
     */
    private static boolean resolvedEnabled(ResourceKey<Level> dim) {
        Boolean ov = DimensionConfigResolver.overrideBoolean(dim, "lag.enabled");
        return ov != null ? ov : Boolean.TRUE.equals(ShtreimelConfig.LAG_DETECT_ENABLED.get());
    }

    private static long resolvedThresholdNanos(ResourceKey<Level> dim) {
        Double ov = DimensionConfigResolver.overrideDouble(dim, "lag.ewmaThresholdMs");
        double ms = ov != null ? ov : ShtreimelConfig.LAG_EWMA_THRESHOLD_MS.get();
        return (long) (ms * 1_000_000.0);
    }

    private static long resolvedScanCooldownSeconds(ResourceKey<Level> dim) {
        Integer ov = DimensionConfigResolver.overrideInt(dim, "lag.scanCooldownSeconds");
        // An override is floored at 1 s; the global value is used as it is.
        return ov != null ? (long) Math.max(1, ov) : ShtreimelConfig.LAG_SCAN_COOLDOWN_SECONDS.get();
    }

    private static long resolvedRepeatCooldownSeconds(ResourceKey<Level> dim) {
        Integer ov = DimensionConfigResolver.overrideInt(dim, "lag.repeatCooldownSeconds");
        return ov != null ? (long) Math.max(1, ov) : ShtreimelConfig.LAG_REPEAT_COOLDOWN_SECONDS.get();
    }

    /**
     * Pairs a sub-level with its score so it can be ranked and logged.
     */
    private record Scored(ServerSubLevel subLevel, HeuristicScorer.Result score) {}
}
