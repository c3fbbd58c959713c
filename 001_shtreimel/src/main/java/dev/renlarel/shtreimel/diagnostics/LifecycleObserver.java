/*
 * Logs sub-level add and remove events for one dimension and re-posts them as SubLevelEvents on
 * the NeoForge event bus. Both callbacks first take a permit from a per-minute budget. When no
 * permit is left, the event is neither logged nor posted, so bus listeners also see only the
 * budgeted events. The budget is a counter that is refilled to the configured rate once 60 seconds
 * have passed since the window began. It is decremented by compare-and-set, so concurrent
 * callbacks cannot take more permits than remain.
 */
package dev.renlarel.shtreimel.diagnostics;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-dimension minimal observer used by Shtreimel. No logs from the hot path (no tick()), guarded by
 * a per-minute log budget for add/remove events, and re-posts lifecycle transitions that fit the
 * budget to NeoForge.EVENT_BUS.
 */
public final class LifecycleObserver implements SubLevelObserver {

    private static final Logger log = LoggerFactory.getLogger("shtreimel.lifecycle");

    private final ResourceKey<Level> dimension;
    /**
     * Holds the permits remaining in the current window. It starts at the rate configured when the
     * observer is built.
     */
    private final AtomicLong logBudget;
    /**
     * Holds the wall-clock millis at which the current one-minute window began.
     */
    private final AtomicLong budgetWindowStart;

    public LifecycleObserver(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.logBudget = new AtomicLong(ShtreimelConfig.OBSERVABILITY_LOG_RATE_PER_MINUTE.get());
        this.budgetWindowStart = new AtomicLong(System.currentTimeMillis());
    }

    @Override
    public void onSubLevelAdded(SubLevel subLevel) {
        if (!tryAcquireLogPermit()) return;
        logLifecycle("sub-level added", subLevel, null);
        // The event is posted after logging. A failed log line is swallowed inside logLifecycle
        // and does not stop the post.
        NeoForge.EVENT_BUS.post(new SubLevelEvents.SubLevelAddedEvent(dimension, subLevel));
    }

    @Override
    public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (!tryAcquireLogPermit()) return;
        logLifecycle("sub-level removed", subLevel, reason);
        NeoForge.EVENT_BUS.post(new SubLevelEvents.SubLevelRemovedEvent(dimension, subLevel, reason));
    }

    @Override
    public void tick(SubLevelContainer container) { /* intentional no-op */ }

    private void logLifecycle(@NotNull String prefix, SubLevel subLevel, SubLevelRemovalReason reason) {
        try {
            UUID uuid = subLevel.getUniqueId();
            String name = subLevel.getName();
            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3dc bb = subLevel.boundingBox();
            Vector3dc com = pose.position();
            LevelPlot plot = subLevel.getPlot();
            String dimName = dimension.location().toString();

            // The reason suffix appears only for removals, because add events pass null.
            String line = String.format(Locale.ROOT,
                "[%s] %s dim=%s uuid=%s name=%s plot=(%d,%d) center=(%.2f,%.2f,%.2f) bb=(%.1fx%.1fx%.1f)%s",
                "shtreimel",
                prefix,
                dimName,
                uuid,
                name == null ? "<unnamed>" : "\"" + name + "\"",
                plot.plotPos.x, plot.plotPos.z,
                com.x(), com.y(), com.z(),
                bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ(),
                reason == null ? "" : " reason=" + reason
            );
            // The level is checked per line, so a config change takes effect without recreating
            // the observer.
            if (Boolean.TRUE.equals(ShtreimelConfig.LOG_LIFECYCLE_AT_INFO.get())) {
                log.info(line);
            } else {
                log.debug(line);
            }
        } catch (Throwable t) { // NOSONAR
            // Any failure while reading the sub-level's pose, bounds or plot is logged at debug
            // and dropped, and the caller still posts its event.
            log.debug("Failed to log sub-level lifecycle event", t);
        }
    }

    private boolean tryAcquireLogPermit() {
        // The rate is read on every call and negative values clamp to zero. A rate of zero turns
        // off both logging and event posting.
        int max = Math.max(0, ShtreimelConfig.OBSERVABILITY_LOG_RATE_PER_MINUTE.get());
        if (max == 0) return false;
        long now = System.currentTimeMillis();
        // The window is fixed, not sliding. With a rate of 30, the 31st event in a window is
        // dropped until 60 s after the window start, when the budget is refilled to 30.
        if (now - budgetWindowStart.get() >= 60_000) {
            budgetWindowStart.set(now);
            logBudget.set(max);
        }
        // The loop retries until it either finds the budget exhausted or wins the decrement, so
        // this loop never takes the counter below zero.
        while (true) {
            long cur = logBudget.get();
            if (cur <= 0) return false;
            if (logBudget.compareAndSet(cur, cur - 1)) return true;
        }
    }
}
