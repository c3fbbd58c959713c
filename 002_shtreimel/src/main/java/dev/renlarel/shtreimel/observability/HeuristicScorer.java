package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.compat.SableFeatureAccess;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Heuristic load ranking of one sub-level. Each raw signal is divided by its configured soft cap
 * and clamped to [0, 1]; the load index is the weighted mean of those values. This is a ranking
 * aid, not a measurement of physics time.
 */
public final class HeuristicScorer {

    private HeuristicScorer() {}

    public record Signal(double raw, double normalized, double softCap, double weight) {}

    /** loadIndex in [0, 1]; suspectScore is the same value on a 0 to 100 scale. */
    public record Result(double loadIndex, int suspectScore, Map<String, Signal> signals) {}

    /**
     * Reads every signal with a positive weight for one sub-level at call time. A 10 × 4 × 6
     * bounding box gives a volume of 240 and a footprint of 60.
     */
    public static Result score(ServerLevel level, ServerSubLevel sub) {
        BoundingBox3dc bb = sub.boundingBox();
        // Extents of the bounding box along each axis.
        double sx = bb.maxX() - bb.minX(), sy = bb.maxY() - bb.minY(), sz = bb.maxZ() - bb.minZ();
        SableFeatureAccess features = SableFeatureAccess.INSTANCE;
        Map<String, Signal> signals = new LinkedHashMap<>();
        put(signals, "volume", ShtreimelConfig.WEIGHT_VOLUME, ShtreimelConfig.SOFTCAP_VOLUME, () -> sx * sy * sz);
        put(signals, "footprint", ShtreimelConfig.WEIGHT_FOOTPRINT, ShtreimelConfig.SOFTCAP_FOOTPRINT, () -> sx * sz);
        put(signals, "loadedChunks", ShtreimelConfig.WEIGHT_LOADED_CHUNKS, ShtreimelConfig.SOFTCAP_LOADED_CHUNKS,
            () -> sub.getPlot().getLoadedChunks().size());
        put(signals, "blockEntities", ShtreimelConfig.WEIGHT_BLOCK_ENTITIES, ShtreimelConfig.SOFTCAP_BLOCK_ENTITIES, () -> {
            int n = 0;
            for (BlockEntitySubLevelActor ignored : sub.getPlot().getBlockEntityActors()) n++;
            return n;
        });
        put(signals, "trackingPlayers", ShtreimelConfig.WEIGHT_TRACKING_PLAYERS, ShtreimelConfig.SOFTCAP_TRACKING_PLAYERS,
            () -> sub.getTrackingPlayers().size());
        put(signals, "linearSpeed", ShtreimelConfig.WEIGHT_LINEAR_SPEED, ShtreimelConfig.SOFTCAP_LINEAR_SPEED,
            () -> sub.latestLinearVelocity.length());
        put(signals, "angularSpeed", ShtreimelConfig.WEIGHT_ANGULAR_SPEED, ShtreimelConfig.SOFTCAP_ANGULAR_SPEED,
            () -> sub.latestAngularVelocity.length());
        // Passing a null entity excludes nothing, so every entity whose box touches the
        // sub-level's bounding box counts.
        put(signals, "entitiesInBoundingBox", ShtreimelConfig.WEIGHT_ENTITIES_IN_BB, ShtreimelConfig.SOFTCAP_ENTITIES_IN_BB,
            () -> level.getEntities((Entity) null,
                new AABB(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())).size());
        put(signals, "reactionWheels", ShtreimelConfig.WEIGHT_REACTION_WHEELS, ShtreimelConfig.SOFTCAP_REACTION_WHEELS,
            () -> sub.getPlot().getBlockEntityReactionWheels().size());
        put(signals, "forceGroups", ShtreimelConfig.WEIGHT_FORCE_GROUPS, ShtreimelConfig.SOFTCAP_FORCE_GROUPS,
            () -> sub.getQueuedForceGroups() == null ? 0 : sub.getQueuedForceGroups().size());
        // Distance between the current logical position and the last pose sent over the network.
        put(signals, "networkDrift", ShtreimelConfig.WEIGHT_NETWORK_DRIFT, ShtreimelConfig.SOFTCAP_NETWORK_DRIFT,
            () -> sub.logicalPose().position().distance(sub.lastNetworkedPose().position()));
        put(signals, "connectedSubLevels", ShtreimelConfig.WEIGHT_CONNECTED_SUBLEVELS, ShtreimelConfig.SOFTCAP_CONNECTED_SUBLEVELS,
            () -> features.connectedCount(sub));
        put(signals, "loadingDependencies", ShtreimelConfig.WEIGHT_LOADING_DEPENDENCIES, ShtreimelConfig.SOFTCAP_LOADING_DEPENDENCIES,
            () -> features.loadingDependencyCount(sub));
        put(signals, "forceLoadTickets", ShtreimelConfig.WEIGHT_FORCE_LOAD_TICKETS, ShtreimelConfig.SOFTCAP_FORCE_LOAD_TICKETS,
            () -> features.tickets(SubLevelContainer.getContainer(level), sub).descriptions().size());
        return combine(signals);
    }

    /** A signal with weight 0 is not read at all, so its traversal cost is never paid. */
    private static void put(Map<String, Signal> signals, String key, ModConfigSpec.DoubleValue weight,
                            ModConfigSpec.ConfigValue<? extends Number> softCap, DoubleSupplier raw) {
        double w = weight.get();
        // The soft cap may be any Number and is compared as a double.
        signals.put(key, signal(w > 0 ? raw.getAsDouble() : 0.0, softCap.get().doubleValue(), w));
    }

    static Signal signal(double raw, double softCap, double weight) {
        // ratio > 0 is false for NaN and for a failed read of -1, so both normalize to 0.
        double ratio = raw / softCap;
        return new Signal(raw, weight > 0 && ratio > 0 ? Math.min(1.0, ratio) : 0.0, softCap, weight);
    }

    /** Weighted mean of the normalized signals; 0 when every weight is 0. */
    private static Result combine(Map<String, Signal> signals) {
        double weighted = 0, total = 0;
        for (Signal signal : signals.values()) {
            if (signal.weight() <= 0) continue;
            weighted += signal.weight() * signal.normalized();
            total += signal.weight();
        }
        // Weights 2 and 1 with normalized values 0.5 and 1.0 give (1 + 1) / 3 ≈ 0.667, so
        // suspectScore is 67. Negative weights count as 0.
        double index = total > 0 ? Math.min(1.0, weighted / total) : 0.0;
        // The map keeps insertion order, so the signals are listed in the order score adds them.
        return new Result(index, (int) Math.round(index * 100), Collections.unmodifiableMap(signals));
    }
}
