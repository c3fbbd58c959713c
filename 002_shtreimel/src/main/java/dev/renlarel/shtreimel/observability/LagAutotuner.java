/*
 * Keeps, per dimension, a bounded history of the EWMA physics time reported by PhysicsSliceTimer,
 * and derives p50, p95 and p99 plus a suggested millisecond budget. onServerTick samples every
 * dimension in the timer snapshot at most once per configured interval, using wall-clock time.
 * recommendations and sampleCounts only read the rings. clear resets both the history and the
 * sampling clock.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.ShtreimelConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Records per-dimension EWMA samples snapshotted from {@link PhysicsSliceTimer} and produces
 * percentile-based recommendations without changing any configuration.
 *
 * <p>The sampling cadence ({@link ShtreimelConfig#LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS}) is
 * decoupled from the main server tick — calling {@link #onServerTick} every tick is safe; the
 * autotuner skips work when it's not yet time to sample.
 */
public final class LagAutotuner {
    /**
     * Each ring is created on a dimension's first sample, with the capacity in force at that
     * moment; later config changes do not resize existing rings.
     */
    private final Map<ResourceKey<Level>, Ring> ringByDim = new ConcurrentHashMap<>();
    /**
     * A value of -1 means no sample has been taken yet, so the first eligible call samples at
     * once.
     */
    private long lastSampleMs = -1L;

    public void onServerTick(PhysicsSliceTimer timer) {
        if (!ShtreimelConfig.SPEC.isLoaded()) return;
        if (Boolean.FALSE.equals(ShtreimelConfig.LAG_AUTOTUNE_RECORD.get())) return;

        long now = System.currentTimeMillis();
        long intervalMs = ShtreimelConfig.LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS.get() * 1000L;
        if (lastSampleMs > 0L && (now - lastSampleMs) < intervalMs) return;
        lastSampleMs = now;

        // Capacity is the buffer minutes times 60, divided by the interval seconds, and is at
        // least 1; 10 minutes at a 5 s interval gives 120 samples. An interval of 0 is treated as
        // 1 in the division.
        int capacity = Math.max(1, ShtreimelConfig.LAG_AUTOTUNE_BUFFER_MINUTES.get() * 60
            / Math.max(1, ShtreimelConfig.LAG_AUTOTUNE_SAMPLE_INTERVAL_SECONDS.get()));
        for (var e : timer.snapshot().entrySet()) {
            Ring r = ringByDim.computeIfAbsent(e.getKey(), k -> new Ring(capacity));
            r.append(e.getValue().ewmaMillis());
        }
    }

    public Map<ResourceKey<Level>, Recommendation> recommendations() {
        Map<ResourceKey<Level>, Recommendation> out = new LinkedHashMap<>();
        for (var e : ringByDim.entrySet()) {
            double[] data = e.getValue().toSortedArray();
            if (data.length < 5) continue;  // too few samples for meaningful percentiles
            double p50 = percentile(data, 0.50);
            double p95 = percentile(data, 0.95);
            double p99 = percentile(data, 0.99);
            // The suggestion is twice p95, clamped to 2..50 ms: a p95 of 3.1 gives 6.2, a p95 of
            // 0.4 gives 2, and a p95 of 40 gives 50.
            double recommended = Math.min(50.0, Math.max(2.0, p95 * 2.0));
            out.put(e.getKey(), new Recommendation(data.length, p50, p95, p99, recommended));
        }
        return out;
    }

    public Map<ResourceKey<Level>, Integer> sampleCounts() {
        Map<ResourceKey<Level>, Integer> out = new HashMap<>();
        for (var e : ringByDim.entrySet()) out.put(e.getKey(), e.getValue().size());
        return out;
    }

    public void clear() {
        ringByDim.clear();
        lastSampleMs = -1L;
    }

    /**
     * Nearest-rank lookup on already sorted data, index = round((n-1)·p) clamped to the array.
     * With n=10, p=0.95 gives round(8.55)=9, the largest value, and p=0.5 gives index 5.
     */
    static double percentile(double[] sorted, double p) {
        if (sorted.length == 0) return 0.0;
        int idx = (int) Math.min(sorted.length - 1, Math.max(0, Math.round((sorted.length - 1) * p)));
        return sorted[idx];
    }

    public record Recommendation(int samples, double p50Ms, double p95Ms, double p99Ms,
                                 double recommendedMs) {}

    /** Fixed-capacity ring buffer of EWMA samples for one dimension. */
    static final class Ring {
        final double[] buf;
        int head = 0;
        int filled = 0;

        Ring(int capacity) { this.buf = new double[capacity]; }

        /**
         * Once the buffer is full, each append overwrites the oldest value, and filled stays at
         * capacity.
         */
        void append(double v) {
            buf[head] = v;
            head = (head + 1) % buf.length;
            if (filled < buf.length) filled++;
        }

        int size() { return filled; }

        double[] toSortedArray() {
            // Before the buffer wraps, the first filled slots are exactly the written ones; after
            // it wraps the whole buffer is taken. Slot order does not matter because the copy is
            // sorted.
            double[] copy = Arrays.copyOf(buf, filled);
            Arrays.sort(copy);
            return copy;
        }
    }
}
