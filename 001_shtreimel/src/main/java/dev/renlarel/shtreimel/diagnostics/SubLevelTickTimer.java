/*
 * Measures how long each SubLevelPhysicsSystem spends ticking and keeps smoothed statistics per
 * dimension. startTiming and stopTiming bracket a timed section for one physics system and add the
 * elapsed nanos to a pending total. Several start/stop pairs may add up before flush turns the
 * total into one sample for the system's dimension and zeroes it. Each dimension keeps the last
 * sample, an exponentially weighted average and a 60-slot ring buffer used for the recent maximum.
 */
package dev.renlarel.shtreimel.diagnostics;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension rolling stats for SubLevelPhysicsSystem tick time. Start/stop calls accumulate
 * elapsed time per physics system; {@link #flush()} folds the accumulated time into the stats of
 * the system's dimension.
 */
public final class SubLevelTickTimer {

    /**
     * This is the weight of the newest sample in the EWMA; the rest of the weight stays with the
     * previous average.
     */
    private static final double EWMA_ALPHA = 0.05;
    private static final int WINDOW_SIZE = 60;

    private final Map<SubLevelPhysicsSystem, PendingTiming> timingsBySystem = new ConcurrentHashMap<>();
    private final Map<ResourceKey<Level>, TimingStats> statsByDimension = new ConcurrentHashMap<>();

    public void startTiming(SubLevelPhysicsSystem physicsSystem) {
        // A second start without a stop overwrites the start time, so only the latest bracket is
        // measured.
        timingsBySystem.computeIfAbsent(physicsSystem, unused -> new PendingTiming()).startNanos = System.nanoTime();
    }

    public void stopTiming(SubLevelPhysicsSystem physicsSystem) {
        PendingTiming timing = timingsBySystem.get(physicsSystem);
        if (timing == null) return;
        long start = timing.startNanos;
        // Zero marks a timer that is not running, so a stop without a matching start is ignored.
        if (start == 0) return;
        long duration = System.nanoTime() - start;
        timing.accumulatedNanos += duration;
        timing.startNanos = 0;
    }

    public void flush() {
        timingsBySystem.forEach((physicsSystem, timing) -> {
            // The total is read and then zeroed for each system. A system with no finished
            // interval since the last flush adds no sample, so idle periods do not pull the
            // average down.
            long totalDuration = timing.accumulatedNanos;
            timing.accumulatedNanos = 0;
            if (totalDuration <= 0) return;

            ResourceKey<Level> dimension = physicsSystem.getLevel().dimension();
            TimingStats stats = statsByDimension.get(dimension);
            // The plain get covers the usual case, and computeIfAbsent creates the stats only once
            // per dimension.
            if (stats == null) {
                stats = statsByDimension.computeIfAbsent(dimension, unused -> new TimingStats());
            }
            // Several physics systems in one dimension each record their own sample into the
            // shared stats.
            stats.record(totalDuration);
        });
    }

    @Nullable
    public TimingStats getStats(ResourceKey<Level> dimension) {
        return statsByDimension.get(dimension);
    }

    public Map<ResourceKey<Level>, TimingStats> getAllStats() {
        // Returns a snapshot copy, so callers can iterate it while flush adds dimensions.
        return Collections.unmodifiableMap(new LinkedHashMap<>(statsByDimension));
    }

    public void clear() {
        timingsBySystem.clear();
        statsByDimension.clear();
    }

    private static final class PendingTiming {
        long startNanos = 0;
        long accumulatedNanos = 0;
    }

    /** Rolling timing stats of one dimension: last sample, EWMA and max over the last samples. */
    public static final class TimingStats {
        private double ewmaNanos = 0;
        private long lastNanos = 0;
        private final long[] window = new long[WINDOW_SIZE];
        private int writeIndex = 0;
        private long sampleCount = 0;

        synchronized void record(long nanos) {
            lastNanos = nanos;
            // The first sample seeds the average directly instead of being blended with the
            // initial zero.
            if (sampleCount == 0) {
                ewmaNanos = nanos;
            } else {
                // For example, an average of 10 ms and a new sample of 30 ms give 0.95*10 +
                // 0.05*30 = 11 ms.
                ewmaNanos = (1.0 - EWMA_ALPHA) * ewmaNanos + EWMA_ALPHA * nanos;
            }
            window[writeIndex] = nanos;
            // The index wraps from 59 back to 0 and overwrites the oldest sample.
            writeIndex = (writeIndex + 1) % WINDOW_SIZE;
            sampleCount++;
        }

        public synchronized long getLastNanos() { return lastNanos; }
        public synchronized double getEwmaNanos() { return ewmaNanos; }
        public synchronized long getSampleCount() { return sampleCount; }
        public synchronized long getMaxNanos() {
            // Slots not yet written hold zero, so before 60 samples the max covers only the
            // samples recorded so far.
            long max = 0;
            for (long v : window) max = Math.max(max, v);
            return max;
        }

        // Millisecond views of the nanosecond stats.
        public double getLastMs() { return getLastNanos() / 1_000_000.0; }
        public double getEwmaMs() { return getEwmaNanos() / 1_000_000.0; }
        public double getMaxMs() { return getMaxNanos() / 1_000_000.0; }
    }
}
