package dev.renlarel.shtreimel.freeze;

import com.mojang.logging.LogUtils;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Tracks which sub-levels are frozen and the poses they are pinned to.
 */
public final class FrozenSubLevels {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both maps are concurrent because persistence snapshots run alongside server-thread updates.
     */
    private static final Map<UUID, FrozenState> frozen = new ConcurrentHashMap<>();
    /**
     * Count of frozen entries per dimension, used to enforce the per-dimension cap; must stay in
     * step with frozen.
     */
    private static final Map<ResourceKey<Level>, Integer> dimensionCounts = new ConcurrentHashMap<>();

    /**
     * Null until bind and again after unbind; while null, persist writes nothing and restore reads
     * nothing.
     */
    @Nullable
    private static volatile Path stateFile;

    private FrozenSubLevels() {}

    public static int frozenCount() {
        return frozen.size();
    }

    public static boolean isFrozen(UUID id) {
        return frozen.containsKey(id);
    }

    /**
     * Pins the sub-level at its current logical pose and returns true. It returns false only when
     * the sub-level is not yet frozen and its dimension already holds maxConcurrent entries. With
     * the fallback of 16, the 17th distinct freeze in one dimension fails.
     */
    public static boolean freeze(ServerSubLevel subLevel, ResourceKey<Level> dimension) {
        // Falls back to 16 per dimension before the config is loaded.
        int maxConcurrent = ShtreimelConfig.SPEC.isLoaded()
                ? ShtreimelConfig.FREEZE_MAX_CONCURRENT.get()
                : 16;

        // Re-freezing an already frozen sub-level only refreshes its pose and never counts against
        // the cap. The check and the increment are not atomic.
        if (!frozen.containsKey(subLevel.getUniqueId())) {
            int currentCount = dimensionCounts.getOrDefault(dimension, 0);
            if (currentCount >= maxConcurrent) {
                return false;
            }
            dimensionCounts.merge(dimension, 1, Integer::sum);
        }

        // Position and orientation are copied into new JOML objects, so later movement of the
        // sub-level does not move the pin.
        var pose = subLevel.logicalPose();
        frozen.put(subLevel.getUniqueId(), new FrozenState(
                dimension,
                new Vector3d(pose.position()),
                new Quaterniond(pose.orientation())));
        persist();
        return true;
    }

    /**
     * Returns false for an id that was not frozen; in that case nothing is persisted.
     */
    public static boolean unfreeze(UUID id) {
        var removed = frozen.remove(id);
        if (removed == null) return false;
        // Removing the last entry deletes the key rather than leaving a zero count.
        dimensionCounts.computeIfPresent(removed.dim, (dim, count) -> count <= 1 ? null : count - 1);
        persist();
        return true;
    }

    /** A permanently removed sub-level will not come back, so its freeze state is dropped. */
    public static void onPermanentRemoval(UUID id) {
        unfreeze(id);
    }

    /**
     * Called when a sub-level splits: with freeze.inheritOnSplit on (the default before the config
     * is loaded) and the parent frozen, the child is frozen at its own pose.
     */
    public static void onSplit(ServerSubLevel parent, ServerSubLevel child) {
        boolean inherit = !(ShtreimelConfig.SPEC.isLoaded()
                && Boolean.FALSE.equals(ShtreimelConfig.FREEZE_INHERIT_ON_SPLIT.get()));
        if (!inherit || !isFrozen(parent.getUniqueId())) return;
        freeze(child, child.getLevel().dimension());
    }

    /**
     * Teleports every frozen sub-level of this physics system's dimension back to its pinned pose.
     */
    public static void onPrePhysicsTick(SubLevelPhysicsSystem physicsSystem) {
        // With nothing frozen in any dimension, the pipeline and container lookups are skipped on
        // every tick.
        if (frozen.isEmpty()) return;
        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        ServerLevel level = physicsSystem.getLevel();
        ResourceKey<Level> dim = level.dimension();
        // The null check on the level comes after level.dimension() has already been called on it.
        ServerSubLevelContainer container = physicsSystem.getLevel() == null
                ? null
                : SubLevelContainer.getContainer(level);
        if (container == null) return;

        for (var entry : frozen.entrySet()) {
            var fp = entry.getValue();
            // Each physics system re-pins only the entries of its own dimension.
            if (!dim.equals(fp.dim)) continue;
            var sl = container.getSubLevel(entry.getKey());
            // Ids not currently loaded in this dimension are skipped; the pin remains stored for
            // later.
            if (!(sl instanceof ServerSubLevel serverSubLevel)) continue;
            try {
                pipeline.resetVelocity(serverSubLevel);
                // Velocity is cleared first so the body does not drift away from the pinned pose
                // right after the teleport.
                pipeline.teleport(serverSubLevel, fp.position, fp.orientation);
            } catch (Throwable t) {
                // A failure for one sub-level is logged at debug and does not stop the others.
                LOGGER.debug("freeze re-pin failed for {}: {}", entry.getKey(), t.toString());
            }
        }
    }

    /**
     * Copies the map but shares the FrozenState objects, so later onContainerReady changes show
     * through.
     */
    public static Map<UUID, FrozenState> snapshot() {
        return new HashMap<>(frozen);
    }

    /**
     * Must run before any freeze or unfreeze, since persist does nothing while stateFile is null.
     */
    public static void bind(MinecraftServer server) {
        // Resolves to shtreimel/state/frozen.json under the world's root folder.
        stateFile = server.getWorldPath(LevelResource.ROOT)
                .resolve("shtreimel").resolve("state").resolve("frozen.json");
        // Runs after stateFile is set because restore reads the path from it.
        restore(server);
    }

    public static void unbind() {
        // Memory is cleared without a final write, so the file keeps the last persisted set for
        // the next bind.
        frozen.clear();
        dimensionCounts.clear();
        // Clearing stateFile also stops further writes until the next server start.
        stateFile = null;
    }

    /**
     * Refresh stored frozen poses in the given dimension with each sub-level's current pose.
     */
    public static void onContainerReady(ResourceKey<Level> dimension, SubLevelRegistry registry) {
        // Poses change in place and nothing is persisted here, so the refreshed poses reach the
        // file only with the next freeze or unfreeze.
        if (frozen.isEmpty()) return;
        for (var entry : frozen.entrySet()) {
            var fp = entry.getValue();
            if (!dimension.equals(fp.dim)) continue;
            var regEntry = registry.findByUuid(entry.getKey()).orElse(null);
            if (regEntry == null) continue;
            var pose = regEntry.subLevel().logicalPose();
            // Ids with no registry entry keep the pose they were frozen at.
            fp.position.set(pose.position());
            fp.orientation.set(pose.orientation());
        }
    }

    /**
     * Persistence is on unless the config is loaded and explicitly set to false. The snapshot is
     * taken on the calling thread; the file write runs asynchronously. Every change queues its own
     * write on the single worker, in order, so the last change always reaches the file.
     */
    private static void persist() {
        if (stateFile == null) return;
        boolean persistEnabled = !(ShtreimelConfig.SPEC.isLoaded()
                && Boolean.FALSE.equals(ShtreimelConfig.FREEZE_PERSIST.get()));
        if (!persistEnabled) return;

        Map<UUID, FrozenState> snapshot = snapshot();
        // The poses are copied too, so the write never sees onContainerReady updating them.
        snapshot.replaceAll((id, fp) -> new FrozenState(fp.dim, new Vector3d(fp.position), new Quaterniond(fp.orientation)));
        // The task captures this path, so a write queued before unbind still goes to that world's
        // file.
        Path file = stateFile;
        OpsAsync.submitUnchecked(() -> {
            try {
                Files.createDirectories(file.getParent());
                // Every change rewrites the whole set; after the last unfreeze, the empty set is
                // still written.
                Files.writeString(file, toJson(snapshot), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                LOGGER.warn("freeze persist failed: {}", ex.toString());
            }
        });
    }

    private static void restore(MinecraftServer server) {
        var file = stateFile;
        // With no file, the maps stay as they are, which is empty after unbind.
        if (file == null || !Files.exists(file)) return;
        try {
            var parsed = fromJson(Files.readString(file, StandardCharsets.UTF_8));
            // In-memory state is replaced only after the whole file parses, so a read or parse
            // failure leaves the current maps untouched.
            frozen.clear();
            dimensionCounts.clear();
            // The parsed entries are used as they are: restored dimensions start with these
            // counts, not with any earlier ones.
            frozen.putAll(parsed);
            for (var fp : parsed.values()) {
                // Counts are rebuilt from the file without applying the concurrency cap, so a
                // restored dimension may be over the limit.
                dimensionCounts.merge(fp.dim, 1, Integer::sum);
            }
            LOGGER.info("Restored {} frozen sub-level(s) from disk", parsed.size());
        } catch (Throwable t) {
            // Throwable is caught so a bad file never stops bind from returning.
            LOGGER.warn("freeze load failed: {}", t.toString());
        }
    }

    private static String toJson(Map<UUID, FrozenState> snapshot) {
        return FrozenStateJson.toJson(snapshot);
    }

    private static Map<UUID, FrozenState> fromJson(String input) {
        return FrozenStateJson.fromJson(input);
    }
}
