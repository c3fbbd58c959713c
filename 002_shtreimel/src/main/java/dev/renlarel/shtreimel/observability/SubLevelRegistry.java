/*
 * Maps each dimension key to its sub-level container in a ConcurrentHashMap. bind overwrites any
 * container already stored for the same dimension, and unbind or unbindAll remove entries. Lookups
 * work by key or by server level, findByUuid searches every container, and totalLoaded sums their
 * loaded counts. snapshot returns a sorted, unmodifiable copy of the map for callers that need a
 * stable ordering.
 */
package dev.renlarel.shtreimel.observability;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Registry of dimension keys to their live sub-level containers. */
public final class SubLevelRegistry {

    private final Map<ResourceKey<Level>, ServerSubLevelContainer> containers = new ConcurrentHashMap<>();

    public void bind(Level level, ServerSubLevelContainer container) {
        containers.put(level.dimension(), container);
    }

    public void unbindAll() {
        containers.clear();
    }

    public void unbind(Level level) {
        containers.remove(level.dimension());
    }

    /**
     * The returned map is a separate copy, so later bind or unbind calls do not change it, though
     * the container objects themselves are shared.
     */
    public Map<ResourceKey<Level>, ServerSubLevelContainer> snapshot() {
        // Sorted by dimension id so the order is stable.
        Map<ResourceKey<Level>, ServerSubLevelContainer> copy = new LinkedHashMap<>();
        containers.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().location().toString()))
            .forEach(entry -> copy.put(entry.getKey(), entry.getValue()));
        return Collections.unmodifiableMap(copy);
    }

    @Nullable
    public ServerSubLevelContainer get(ResourceKey<Level> key) {
        return containers.get(key);
    }

    @Nullable
    public ServerSubLevelContainer get(ServerLevel level) {
        return containers.get(level.dimension());
    }

    /**
     * ConcurrentHashMap iteration order is unspecified, so if the same UUID appears in more than
     * one dimension, which match is returned is not defined; matches that are not ServerSubLevel
     * instances are skipped.
     */
    public Optional<DimensionAndSubLevel> findByUuid(UUID uuid) {
        for (Map.Entry<ResourceKey<Level>, ServerSubLevelContainer> e : containers.entrySet()) {
            SubLevel sub = e.getValue().getSubLevel(uuid);
            if (sub instanceof ServerSubLevel ss) {
                return Optional.of(new DimensionAndSubLevel(e.getKey(), e.getValue(), ss));
            }
        }
        return Optional.empty();
    }

    /**
     * The sum reads each container in turn, so it can mix counts from before and after concurrent
     * binds.
     */
    public int totalLoaded() {
        int total = 0;
        for (var c : containers.values()) total += c.getLoadedCount();
        return total;
    }

    public record DimensionAndSubLevel(ResourceKey<Level> dimension,
                                       ServerSubLevelContainer container,
                                       ServerSubLevel subLevel) {}
}
