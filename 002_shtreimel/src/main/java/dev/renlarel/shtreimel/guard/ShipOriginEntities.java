package dev.renlarel.shtreimel.guard;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Which ship a loose entity came from.
 *
 * <p>A weak identity map: an entry goes away with its entity, and nothing survives a restart.
 */
public final class ShipOriginEntities {

    /**
     * WeakHashMap is not thread-safe on its own, so every access synchronises on the map.
     */
    private static final Map<Entity, UUID> ORIGIN = new WeakHashMap<>();

    private ShipOriginEntities() {
    }

    /** Remembers which ship {@code entity} came off. Item entities and experience orbs are not recorded. */
    public static void record(Entity entity, UUID ship) {
        if (entity instanceof ItemEntity || entity instanceof ExperienceOrb) {
            return;
        }
        synchronized (ORIGIN) {
            // Hard ceiling on the map size: start over rather than grow without bound.
            if (ORIGIN.size() > 65536) {
                ORIGIN.clear();
            }
            ORIGIN.put(entity, ship);
        }
    }

    /** The ship {@code entity} came off, if it was recorded and not yet collected. */
    @Nullable
    public static UUID shipOf(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        synchronized (ORIGIN) {
            // An empty map answers null without a lookup.
            return ORIGIN.isEmpty() ? null : ORIGIN.get(entity);
        }
    }

    /** Drops every remembered origin. */
    public static void clear() {
        synchronized (ORIGIN) {
            ORIGIN.clear();
        }
    }
}
