/*
 * Runs time-limited force-profiling sessions for single sub-levels, keyed by sub-level UUID. start
 * registers a session and turns on per-force tracking on the sub-level. Each sample call, given a
 * physics system, adds one reading per recorded force group to every active session in that
 * system's dimension. onServerTick ends sessions whose tick deadline has passed or whose sub-level
 * has vanished. Ending a session turns tracking off, freezes a Result into the completed map,
 * messages the requester if online and logs a line; completed results are dropped after a
 * configured retention. result and summaries serve either a live snapshot or a kept result.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded, per-sub-level force-breakdown sessions. All public methods synchronize on this object
 * because sampling and server ticks may touch the same state.
 */
public final class ForceTelemetry {
    /**
     * STARTED means a new session; RESTARTED means an active session for the same id was replaced;
     * NOT_FOUND means the registry has no such sub-level; CAP_REACHED means the concurrency limit
     * blocked a new id.
     */
    public enum StartResult { STARTED, RESTARTED, NOT_FOUND, CAP_REACHED }
    /**
     * EXPIRED means the tick deadline was reached, STOPPED means stop was called, and REMOVED
     * means the registry no longer found the sub-level when the tick check ran.
     */
    public enum CompletionReason { EXPIRED, STOPPED, REMOVED }

    /**
     * Live sessions keyed by sub-level UUID. Insertion order is kept, so summaries lists them in
     * start order; a restart puts to an existing key and keeps its original position.
     */
    private final Map<UUID, Session> active = new LinkedHashMap<>();
    /**
     * Frozen results keyed by sub-level UUID, in completion order. An entry lives until the
     * retention passes, the same id is started again, or clear runs.
     */
    private final Map<UUID, Completed> completed = new LinkedHashMap<>();

    public synchronized StartResult start(MinecraftServer server, SubLevelRegistry registry, UUID id,
                                          int requestedSeconds, @Nullable UUID requester, String requesterName) {
        SubLevelRegistry.DimensionAndSubLevel target = registry.findByUuid(id).orElse(null);
        if (target == null) return StartResult.NOT_FOUND;
        int cap = configInt(ShtreimelConfig.FORCE_PROFILE_MAX_CONCURRENT, 4);
        // An id that is already active may restart even at the cap, because it replaces a session
        // rather than adding one. With a cap of 4 and four sessions running, a new id gets
        // CAP_REACHED, while one of the four gets RESTARTED.
        if (!active.containsKey(id) && active.size() >= cap) return StartResult.CAP_REACHED;
        int maxSeconds = configInt(ShtreimelConfig.FORCE_PROFILE_MAX_DURATION_SECONDS, 60);
        // The duration is clamped to 1..maxSeconds and then converted at 20 ticks per second. A
        // request of 0 becomes 1 second; a request of 300 with a max of 60 becomes 60 seconds,
        // which expires 1200 ticks after now.
        int duration = Math.max(1, Math.min(requestedSeconds, maxSeconds));
        long now = server.getTickCount();
        Session previous = active.put(id, new Session(id, target.dimension(), now, now + duration * 20L,
                requester, requesterName));
        // Tracking is switched on only for a new session. A restart still discards the aggregates
        // collected so far, because a fresh Session replaces the old one.
        if (previous == null) target.subLevel().enableIndividualQueuedForcesTracking(true);
        // Dropping any older result for this id keeps summaries from listing the same sub-level as
        // both active and completed.
        completed.remove(id);
        return previous == null ? StartResult.STARTED : StartResult.RESTARTED;
    }

    public synchronized boolean stop(MinecraftServer server, SubLevelRegistry registry, UUID id) {
        // Returns false when the id has no active session; a completed result for that id is left
        // untouched.
        Session session = active.remove(id);
        if (session == null) return false;
        complete(server, registry, session, CompletionReason.STOPPED);
        return true;
    }

    /** Adds one sample of each currently recorded force group. */
    public synchronized void sample(SubLevelPhysicsSystem system) {
        if (active.isEmpty()) return;
        ResourceKey<Level> dim = system.getLevel().dimension();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(system.getLevel());
        // With no container for the level, no session is sampled or counted.
        if (container == null) return;
        for (Session session : active.values()) {
            if (!session.dimension.equals(dim)) continue;
            SubLevel raw = container.getSubLevel(session.subLevelId);
            // A sub-level that is missing or not a server sub-level is skipped without counting;
            // onServerTick decides later whether it was removed.
            if (!(raw instanceof ServerSubLevel sub)) continue;
            Object2ObjectMap<ForceGroup, QueuedForceGroup> groups = sub.getQueuedForceGroups();
            // The count is raised before the empty check, so ticks with no forces still add to
            // physicsSamples.
            session.physicsSamples++;
            if (groups == null || groups.isEmpty()) continue;
            for (var entry : groups.entrySet()) {
                String name;
                // The name comes from the ForceGroups registry key. If the lookup throws or
                // returns null, the group's class simple name is used instead, so unregistered
                // groups of the same class merge into one entry.
                try {
                    var key = ForceGroups.REGISTRY.getKey(entry.getKey());
                    name = key == null ? null : key.toString();
                } catch (Throwable ignored) {
                    name = null;
                }
                if (name == null) name = entry.getKey().getClass().getSimpleName();
                QueuedForceGroup group = entry.getValue();
                ForceTotal total = group.getForceTotal();
                // Only the magnitudes of the local force and torque vectors are kept, so direction
                // is not recorded.
                double force = total.getLocalForce().length();
                double torque = total.getLocalTorque().length();
                int points = group.getRecordedPointForces().size();
                session.groups.computeIfAbsent(name, ignored -> new MutableAggregate())
                    .add(force, torque, points);
            }
        }
    }

    public synchronized void onServerTick(MinecraftServer server, SubLevelRegistry registry) {
        if (active.isEmpty() && completed.isEmpty()) return;
        long now = server.getTickCount();
        List<Session> expired = new ArrayList<>();
        for (Session session : active.values()) {
            // Sessions are collected first and removed in a second loop, because removing from the
            // LinkedHashMap while iterating its values would throw
            // ConcurrentModificationException.
            if (now >= session.expiresAtTick || registry.findByUuid(session.subLevelId).isEmpty()) {
                expired.add(session);
            }
        }
        for (Session session : expired) {
            active.remove(session.subLevelId);
            // The registry is queried again to pick the reason, so a session that has both expired
            // and lost its sub-level is reported as REMOVED.
            CompletionReason reason = registry.findByUuid(session.subLevelId).isEmpty()
                ? CompletionReason.REMOVED : CompletionReason.EXPIRED;
            complete(server, registry, session, reason);
        }
        // Retention is converted from seconds to ticks; the default of 300 s gives 6000 ticks.
        // Results strictly older than that are purged on every tick.
        long retention = configInt(ShtreimelConfig.FORCE_PROFILE_RESULT_RETENTION_SECONDS, 300) * 20L;
        completed.values().removeIf(result -> now - result.completedAtTick > retention);
    }

    @Nullable
    public synchronized Result result(UUID subLevelId) {
        Session session = active.get(subLevelId);
        if (session != null) return session.snapshot(true, null);
        Completed result = completed.get(subLevelId);
        return result == null ? null : result.result;
    }

    public synchronized int activeCount() {
        return active.size();
    }

    /**
     * Active sessions come first, then completed ones, and the list stops at limit; the returned
     * list is unmodifiable.
     */
    public synchronized List<Result> summaries(int limit) {
        List<Result> out = new ArrayList<>();
        for (Session session : active.values()) {
            out.add(session.snapshot(true, null));
            if (out.size() >= limit) return List.copyOf(out);
        }
        for (Completed result : completed.values()) {
            out.add(result.result);
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /**
     * Turns tracking off for each active sub-level that still resolves, then drops all state
     * without notifying requesters or logging.
     */
    public synchronized void clear(SubLevelRegistry registry) {
        for (Session session : active.values()) {
            registry.findByUuid(session.subLevelId).ifPresent(entry ->
                entry.subLevel().enableIndividualQueuedForcesTracking(false));
        }
        active.clear();
        completed.clear();
    }

    /**
     * Callers remove the session from active first. The frozen result replaces any earlier
     * completed entry for the same id, and the requester is messaged only if they are online.
     */
    private void complete(MinecraftServer server, SubLevelRegistry registry, Session session,
                          CompletionReason reason) {
        registry.findByUuid(session.subLevelId).ifPresent(entry ->
            entry.subLevel().enableIndividualQueuedForcesTracking(false));
        Result result = session.snapshot(false, reason);
        completed.put(session.subLevelId, new Completed(result, server.getTickCount()));
        if (session.requester != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.requester);
            if (player != null) player.sendSystemMessage(Component.literal(
                "Shtreimel force profile complete for " + session.subLevelId + " ("
                    + reason.name().toLowerCase(Locale.ROOT) + "); run /shtreimel forces show "
                    + session.subLevelId));
        }
        Shtreimel.LOGGER.info("Force profile {} for {} requested by {}: samples={} groups={}",
            reason, session.subLevelId, session.requesterName, result.physicsSamples, result.groups.size());
    }

    /**
     * Falls back when the config spec is not yet loaded or when reading the value throws.
     */
    private static int configInt(ModConfigSpec.IntValue value, int fallback) {
        try { return ShtreimelConfig.SPEC.isLoaded() ? value.get() : fallback; }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * Averages are taken over the samples in which this group appeared, not over the session's
     * physicsSamples.
     */
    public record GroupResult(String name, long samples, long pointForces, double averageForce,
                              double maximumForce, double averageTorque, double maximumTorque) {}

    public record Result(UUID subLevelId, ResourceKey<Level> dimension, long startedAtTick,
                         long expiresAtTick, long physicsSamples, boolean active,
                         @Nullable CompletionReason completionReason, List<GroupResult> groups) {
        public Result {
            // Copies groups into an unmodifiable list, so a Result does not change when the
            // session keeps sampling.
            groups = List.copyOf(groups);
        }

        @Override
        @Nullable
        public CompletionReason completionReason() {
            return completionReason;
        }
    }

    /**
     * Mutable accumulator for one sub-level. It is read and written only from the synchronized
     * methods of the enclosing class.
     */
    private static final class Session {
        final UUID subLevelId;
        final ResourceKey<Level> dimension;
        final long startedAtTick;
        final long expiresAtTick;
        @Nullable final UUID requester;
        final String requesterName;
        final Map<String, MutableAggregate> groups = new LinkedHashMap<>();
        long physicsSamples;

        Session(UUID id, ResourceKey<Level> dim, long start, long expiry,
                @Nullable UUID requester, String requesterName) {
            this.subLevelId = id;
            this.dimension = dim;
            this.startedAtTick = start;
            this.expiresAtTick = expiry;
            this.requester = requester;
            this.requesterName = requesterName;
        }

        /**
         * Sorting by group name gives stable output regardless of the order in which groups were
         * first seen.
         */
        Result snapshot(boolean active, @Nullable CompletionReason reason) {
            List<GroupResult> groupResults = new ArrayList<>(groups.size());
            for (var entry : groups.entrySet()) groupResults.add(entry.getValue().snapshot(entry.getKey()));
            groupResults.sort(Comparator.comparing(GroupResult::name));
            return new Result(subLevelId, dimension, startedAtTick, expiresAtTick,
                physicsSamples, active, reason, groupResults);
        }
    }

    static final class MutableAggregate {
        long samples;
        long pointForces;
        double forceSum;
        /**
         * The maxima start at 0, which is a valid floor because every input is a vector length and
         * so never negative.
         */
        double forceMax;
        double torqueSum;
        double torqueMax;

        void add(double force, double torque, int points) {
            samples++;
            pointForces += points;
            forceSum += force;
            forceMax = Math.max(forceMax, force);
            torqueSum += torque;
            torqueMax = Math.max(torqueMax, torque);
        }

        GroupResult snapshot(String name) {
            // Guards against a division by zero. Example: force readings 2, 4 and 6 give forceSum
            // 12 over 3 samples, an average of 4 and a maximum of 6.
            double denominator = samples == 0 ? 1.0 : samples;
            return new GroupResult(name, samples, pointForces, forceSum / denominator, forceMax,
                torqueSum / denominator, torqueMax);
        }
    }

    /**
     * completedAtTick is what onServerTick measures retention against.
     */
    private record Completed(Result result, long completedAtTick) {}
}
