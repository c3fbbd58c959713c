/*
 * Picks the heaviest plot in each dimension whose smoothed physics tick time has crossed its
 * threshold and logs it as a lag suspect. checkForLag reads per-dimension EWMA stats from
 * SubLevelTickTimer, walks the plots held by SubLevelRegistry, scores them with LoadAnalyzer and
 * passes the top scorer to logSuspect. A global scan cooldown is tracked in lastScanMillis. Each
 * plot's last report time is kept in lastReportMillis, so the same plot is not logged again within
 * its dimension's repeat cooldown. Per-dimension DimensionConfig values override the global
 * ShtreimelConfig settings, and reset clears both pieces of state.
 */
package dev.renlarel.shtreimel.diagnostics;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.runtime.DimensionConfig;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plot-vs-plot lag attribution. When a dimension's EWMA tick time exceeds the threshold, identify the
 * offending plot and write a structured log line. The configured log cooldown
 * is checked per plot UUID to prevent log storms when a pathological plot stays laggy.
 */
public final class LagDetector {

    private static final Logger log = LoggerFactory.getLogger("shtreimel.lag");

    /**
     * A value of -1 means no scan has run yet, so the first call skips the cooldown check. Any
     * value above zero is the wall-clock millis of the last finished scan.
     */
    private long lastScanMillis = -1;
    /**
     * Maps a plot UUID to the wall-clock millis of its last lag report. One map is shared by all
     * dimensions.
     */
    private final Map<UUID, Long> lastReportMillis = new ConcurrentHashMap<>();
    /** Report history is cleared once it holds this many plots. */
    private static final int MAX_TRACKED_REPORTS = 1024;

    public void checkForLag(MinecraftServer server, SubLevelRegistry registry, SubLevelTickTimer timer) {
        // Config values cannot be read before the spec loads, so the detector stays idle until
        // then.
        if (!ShtreimelConfig.SPEC.isLoaded()) return;
        // Returns early only when the global switch is off and no dimension that already has
        // timing stats turns detection on through a per-dimension override.
        if (Boolean.FALSE.equals(ShtreimelConfig.LAG_DETECT_ENABLED.get())
                && timer.getAllStats().keySet().stream().noneMatch(LagDetector::isDetectionEnabled)) return;

        long nowMs = System.currentTimeMillis();
        // Converts seconds to millis, e.g. 5 s gives 5000 ms. The multiply by 1000L is done in
        // long arithmetic.
        long scanCooldownMs = ShtreimelConfig.LAG_SCAN_COOLDOWN_SECONDS.get().intValue() * 1000L;
        if (lastScanMillis > 0 && (nowMs - lastScanMillis) < scanCooldownMs) return;

        // This pre-pass reads only the timing stats. If no enabled dimension is over its
        // threshold, plot analysis is skipped and the scan still counts toward the cooldown.
        boolean anyDimOverThreshold = false;
        for (var entry : timer.getAllStats().entrySet()) {
            if (!isDetectionEnabled(entry.getKey())) continue;
            long thresholdNanos = ewmaThresholdNanos(entry.getKey());
            // A threshold of zero or below turns the check off for that dimension.
            if (thresholdNanos > 0 && entry.getValue().getEwmaNanos() >= thresholdNanos) {
                anyDimOverThreshold = true;
                break;
            }
        }
        if (!anyDimOverThreshold) {
            lastScanMillis = nowMs;
            return;
        }

        // Only dimensions that have a container are scanned, so a dimension with stats but no
        // container is never reported.
        for (var entry : registry.getContainers().entrySet()) {
            ResourceKey<Level> dim = entry.getKey();
            if (!isDetectionEnabled(dim)) continue;
            SubLevelTickTimer.TimingStats stats = timer.getStats(dim);
            long thresholdNanos = ewmaThresholdNanos(dim);
            if (thresholdNanos <= 0) continue;
            long repeatCooldownMs = repeatCooldownSeconds(dim) * 1000L;
            // Stats are null when the dimension has not flushed any timing yet.
            if (stats == null || stats.getEwmaNanos() < thresholdNanos) continue;

            ServerSubLevel worst = null;
            // Starting at MIN_VALUE lets any score win, negative ones included. On ties the first
            // plot met is kept.
            int worstScore = Integer.MIN_VALUE;
            for (ServerSubLevel sub : (List<ServerSubLevel>) (List<?>) entry.getValue()
                    .getAllSubLevels()) {
                ServerLevel serverLevel = server.getLevel(dim);
                if (serverLevel == null) continue;
                int score;
                try {
                    score = LoadAnalyzer.analyze(serverLevel, sub).getScore();
                } catch (Throwable t) {
                    continue;
                }
                if (score > worstScore) {
                    worstScore = score;
                    worst = sub;
                }
            }
            // No plot could be scored here, e.g. because the container is empty or the dimension
            // has no ServerLevel.
            if (worst == null) continue;
            UUID uuid = worst.getUniqueId();
            Long lastReport = lastReportMillis.get(uuid);
            // If the worst plot is still within its repeat cooldown, the dimension yields no
            // report this scan. A lesser plot is not tried instead.
            if (lastReport != null && (nowMs - lastReport) < repeatCooldownMs) continue;
            if (lastReportMillis.size() >= MAX_TRACKED_REPORTS) lastReportMillis.clear();
            // The time is recorded before logging, so a log line that fails still starts the
            // plot's cooldown.
            lastReportMillis.put(uuid, nowMs);

            logSuspect(dim, worst, worstScore, stats);
        }
        // Set only after the pass over all containers completes.
        lastScanMillis = nowMs;
    }

    private static void logSuspect(ResourceKey<Level> dim, ServerSubLevel sub, int score, SubLevelTickTimer.TimingStats stats) {
        try {
            var pose = sub.logicalPose();
            Vector3d com = pose.position();
            BoundingBox3dc bb = sub.boundingBox();
            String line = String.format(Locale.ROOT,
                    "lag suspect dim=%s ewma=%.2fms max60=%.2fms uuid=%s name=%s plot=(%d,%d) center=(%.1f,%.1f,%.1f) bb=%.1fx%.1fx%.1f suspect=%d",
                    dim.location(),
                    stats.getEwmaMs(),
                    stats.getMaxMs(),
                    sub.getUniqueId(),
                    sub.getName() == null ? "<unnamed>" : "\"" + sub.getName() + "\"",
                    sub.getPlot().plotPos.x, sub.getPlot().plotPos.z,
                    com.x(), com.y(), com.z(),
                    bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ(),
                    score
            );
            log.info(line);
        } catch (Throwable t) { // NOSONAR
            // ignore
        }
    }

    /**
     * Returns the detector to its initial state: the next call scans at once and every plot may be
     * reported again.
     */
    public void reset() {
        lastScanMillis = -1;
        lastReportMillis.clear();
    }

    private static boolean isDetectionEnabled(ResourceKey<Level> dimension) {
        // A per-dimension value, when present, wins over the global switch in either direction.
        Boolean perDim = DimensionConfig.getBoolean(dimension, "lag.enabled");
        return perDim != null ? perDim : Boolean.TRUE.equals(ShtreimelConfig.LAG_DETECT_ENABLED.get());
    }

    private static long ewmaThresholdNanos(ResourceKey<Level> dimension) {
        Double perDim = DimensionConfig.getDouble(dimension, "lag.ewmaThresholdMs");
        double thresholdMs = perDim != null ? perDim : ShtreimelConfig.LAG_EWMA_THRESHOLD_MS.get();
        // Converts milliseconds to nanoseconds, truncating any fraction, e.g. 12.5 ms gives
        // 12,500,000 ns.
        return (long) (thresholdMs * 1_000_000.0);
    }

    private static long repeatCooldownSeconds(ResourceKey<Level> dimension) {
        Integer perDim = DimensionConfig.getInt(dimension, "lag.repeatCooldownSeconds");
        return perDim != null ? perDim : ShtreimelConfig.LAG_REPEAT_COOLDOWN_SECONDS.get();
    }
}
