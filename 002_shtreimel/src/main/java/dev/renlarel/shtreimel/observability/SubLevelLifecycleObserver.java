/*
 * Observes sub-level additions and removals for one dimension. It first forwards each event to
 * Shtreimel.instance() for publishing, then logs it only if the rate limiter grants a token.
 * Publishing happens before the rate check and does not depend on it. The limiter keeps an
 * available-token count and the time of the last refill in two atomics shared by both callbacks. A
 * refill happens lazily when a call arrives 60 seconds or more after the last one, since tick does
 * nothing.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.Shtreimel;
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

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-dimension {@link SubLevelObserver} that publishes sub-level added/removed
 * events and logs them, rate-limited by the configured entries per minute.
 *
 * Formatting the log line is wrapped in a {@code Throwable} catch so a failure
 * there only degrades to a debug message.
 */
public final class SubLevelLifecycleObserver implements SubLevelObserver {

    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.lifecycle");
    private final ResourceKey<Level> dimension;
    /**
     * Remaining log entries allowed in the current window; starts at the configured rate read at
     * construction.
     */
    private final AtomicLong tokens;
    /**
     * Time of the last refill in epoch milliseconds; a window runs 60 seconds from this moment.
     */
    private final AtomicLong bucketFilledAtMs;

    public SubLevelLifecycleObserver(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.tokens = new AtomicLong(ShtreimelConfig.OBSERVABILITY_LOG_RATE_PER_MINUTE.get());
        this.bucketFilledAtMs = new AtomicLong(System.currentTimeMillis());
    }

    @Override
    public void onSubLevelAdded(SubLevel subLevel) {
        // Published before the token check, so rate limiting only suppresses the log line and
        // never the event.
        Shtreimel.instance().publishAdded(dimension, subLevel);
        if (tryConsumeToken()) log("sub-level added", subLevel, null);
    }

    @Override
    public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        Shtreimel.instance().publishRemoved(dimension, subLevel, reason);
        if (tryConsumeToken()) log("sub-level removed", subLevel, reason);
    }

    @Override
    public void tick(SubLevelContainer subLevels) {}

    /**
     * A null name prints as <unnamed>, a null reason omits the reason suffix, and the bounding box
     * is shown as width x height x depth from max minus min.
     */
    private void log(@NotNull String action, SubLevel subLevel, SubLevelRemovalReason reason) {
        try {
            UUID uuid = subLevel.getUniqueId();
            String name = subLevel.getName();
            Pose3dc pose = subLevel.logicalPose();
            BoundingBox3dc bb = subLevel.boundingBox();
            Vector3dc c = pose.position();
            LevelPlot plot = subLevel.getPlot();
            String dim = dimension.location().toString();
            String msg = String.format(Locale.ROOT,
                "[%s] %s dim=%s uuid=%s name=%s plot=(%d,%d) center=(%.2f,%.2f,%.2f) bb=(%.1fx%.1fx%.1f)%s",
                "shtreimel", action, dim, uuid,
                name == null ? "<unnamed>" : "\"" + name + "\"",
                plot.plotPos.x, plot.plotPos.z,
                c.x(), c.y(), c.z(),
                bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ(),
                reason == null ? "" : " reason=" + reason);
            // The config flag is compared with Boolean.TRUE, so any other value, including null,
            // routes the message to debug.
            if (Boolean.TRUE.equals(ShtreimelConfig.LOG_LIFECYCLE_AT_INFO.get())) LOG.info(msg);
            else LOG.debug(msg);
        } catch (Throwable t) {
            LOG.debug("Failed to log sub-level lifecycle event", t);
        }
    }

    /** Atomic token-bucket: up to {@code rate} entries per fixed 60-second window. */
    private boolean tryConsumeToken() {
        // A negative configured rate is clamped to 0, and 0 turns lifecycle logging off
        // completely.
        int rate = Math.max(0, ShtreimelConfig.OBSERVABILITY_LOG_RATE_PER_MINUTE.get());
        if (rate == 0) return false;
        long now = System.currentTimeMillis();
        long last = bucketFilledAtMs.get();
        // A change to the configured rate takes effect at the next refill; for example, with a
        // rate of 30, thirty calls succeed and the next ones fail until 60 seconds after the last
        // refill.
        if (now - last >= 60_000L) {
            bucketFilledAtMs.set(now);
            tokens.set(rate);
        }
        // Compare-and-set retries when another thread took a token first, so the count never drops
        // below zero and each token is granted once.
        for (;;) {
            long current = tokens.get();
            if (current <= 0) return false;
            if (tokens.compareAndSet(current, current - 1)) return true;
        }
    }
}
