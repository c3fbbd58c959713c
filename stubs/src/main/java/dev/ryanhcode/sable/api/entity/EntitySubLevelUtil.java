// Stand-in for Sable's EntitySubLevelUtil: which ship an entity is aboard, and kicking an entity off a ship.
package dev.ryanhcode.sable.api.entity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public final class EntitySubLevelUtil {
    /** How far above a ship's top an entity still counts as standing on it. */
    public static final double STANDING_MARGIN = 0.5;

    private EntitySubLevelUtil() {
    }

    /** The ship whose bounding box holds the entity's feet (or that it stands on), else null. */
    @Nullable
    public static SubLevel getTrackingSubLevel(Entity entity) {
        SubLevelContainer container = entity == null ? null : SubLevelContainer.getContainer(entity.level());
        if (container == null) return null;
        double x = entity.getX(), y = entity.getY(), z = entity.getZ();
        SubLevel best = null;
        double bestVolume = Double.MAX_VALUE;
        for (SubLevel sub : container.getAllSubLevels()) {
            if (sub.isRemoved()) continue;
            BoundingBox3dc bb = sub.boundingBox();
            if (x < bb.minX() || x > bb.maxX() || z < bb.minZ() || z > bb.maxZ()) continue;
            if (y < bb.minY() || y > bb.maxY() + STANDING_MARGIN) continue;
            double volume = (bb.maxX() - bb.minX()) * (bb.maxY() - bb.minY()) * (bb.maxZ() - bb.minZ());
            if (volume < bestVolume) {
                best = sub;
                bestVolume = volume;
            }
        }
        return best;
    }

    /** The ship the entity is aboard, or the one its vehicle is aboard. */
    @Nullable
    public static SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        SubLevel sub = getTrackingSubLevel(entity);
        Entity vehicle = entity == null ? null : entity.getVehicle();
        return sub != null || vehicle == null ? sub : getTrackingSubLevel(vehicle);
    }

    /** Sends an entity off a ship with the ship's velocity. */
    public static void kickEntity(SubLevel subLevel, Entity entity) {
        if (subLevel instanceof ServerSubLevel ship) {
            entity.setDeltaMovement(entity.getDeltaMovement().add(
                    ship.latestLinearVelocity.x / 20.0, ship.latestLinearVelocity.y / 20.0, ship.latestLinearVelocity.z / 20.0));
        }
    }
}
