package dev.renlarel.shtreimel.observability;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension physics-slice timing. Substep work is timed between
 * {@link #markStart} and {@link #markEnd} per physics system, and the time
 * accumulated in each {@link ActiveAccumulator} is folded into the
 * per-dimension {@link Stats} on each server tick.
 */
public final class PhysicsSliceTimer {

    /**
     * Length of the ring buffer, so maxInWindowNanos covers the last 60 folded ticks that had
     * physics work.
     */
    private static final int ROLLING_MAX_WINDOW = 60;
    /**
     * Weight of the newest sample; each fold moves the average 5% of the way toward it.
     */
    private static final double EWMA_ALPHA = 0.05;

    /** Per-physics-system in-flight timing. */
    private static final class ActiveAccumulator {
        /**
         * Zero means no substep is open; markEnd relies on this and ignores an end with no start.
         */
        long substepStartNanos = 0L;
        long tickAccumulatedNanos = 0L;
    }

    public static final class Stats {
        /** Last physics tick wall-clock cost in nanoseconds. */
        private long lastTickNanos = 0L;
        private double ewmaNanos = 0.0;
        private final long[] window = new long[ROLLING_MAX_WINDOW];
        private int windowIdx = 0;
        private long samples = 0L;

        /**
         * The first sample seeds the average directly so it does not start ramping up from zero.
         */
        synchronized void fold(long nanos) {
            lastTickNanos = nanos;
            if (samples == 0L) {
                ewmaNanos = nanos;
            } else {
                // Example: average 10,000,000 and a new tick of 20,000,000 gives 0.95*10e6 +
                // 0.05*20e6 = 10,500,000.
                ewmaNanos = (1.0 - EWMA_ALPHA) * ewmaNanos + EWMA_ALPHA * nanos;
            }
            window[windowIdx] = nanos;
            windowIdx = (windowIdx + 1) % ROLLING_MAX_WINDOW;
            samples++;
        }

        public synchronized long lastNanos() { return lastTickNanos; }
        public synchronized double ewmaNanos() { return ewmaNanos; }
        public synchronized long samples() { return samples; }

        /**
         * Slots that were never written hold zero, so before 60 samples the max is over the filled
         * slots only.
         */
        public synchronized long maxInWindowNanos() {
            long max = 0L;
            for (long v : window) if (v > max) max = v;
            return max;
        }

        public double lastMillis() { return lastNanos() / 1.0e6; }
        public double ewmaMillis() { return ewmaNanos() / 1.0e6; }
        public double maxInWindowMillis() { return maxInWindowNanos() / 1.0e6; }
    }

    private final Map<SubLevelPhysicsSystem, ActiveAccumulator> accumulators = new ConcurrentHashMap<>();
    private final Map<ResourceKey<Level>, Stats> statsByDim = new ConcurrentHashMap<>();

    /** Starts timing a physics substep for the given system. */
    public void markStart(SubLevelPhysicsSystem physicsSystem) {
        ActiveAccumulator acc = accumulators.computeIfAbsent(physicsSystem, k -> new ActiveAccumulator());
        acc.substepStartNanos = System.nanoTime();
    }

    /** Ends timing a physics substep and adds its duration to the tick total. */
    public void markEnd(SubLevelPhysicsSystem physicsSystem) {
        ActiveAccumulator acc = accumulators.get(physicsSystem);
        if (acc == null) return;
        long start = acc.substepStartNanos;
        if (start == 0L) return;
        // System.nanoTime is monotonic, so the delta is unaffected by wall-clock changes.
        long delta = System.nanoTime() - start;
        acc.tickAccumulatedNanos += delta;
        acc.substepStartNanos = 0L;
    }

    /** Roll up per-tick accumulators into the rolling stats. */
    public void onServerTick() {
        accumulators.forEach((physicsSystem, acc) -> {
            long total = acc.tickAccumulatedNanos;
            acc.tickAccumulatedNanos = 0L;
            // Ticks with no timed substep are skipped so idle ticks never enter the average or the
            // window.
            if (total <= 0L) return;
            ResourceKey<Level> key = physicsSystem.getLevel().dimension();
            Stats stats = statsByDim.get(key);
            // The plain get is tried first so the common case avoids computeIfAbsent.
            if (stats == null) stats = statsByDim.computeIfAbsent(key, k -> new Stats());
            stats.fold(total);
        });
    }

    @Nullable
    public Stats stats(ResourceKey<Level> dim) {
        return statsByDim.get(dim);
    }

    public Map<ResourceKey<Level>, Stats> snapshot() {
        // Copied before wrapping, so callers see a fixed view that later dimensions do not change;
        // the Stats objects inside stay live.
        return Collections.unmodifiableMap(new LinkedHashMap<>(statsByDim));
    }

    public void clear() {
        accumulators.clear();
        statsByDim.clear();
    }
}
