// Stand-in for Sable's ActiveSableCompanion: lookups of sub-levels by plot position, area and entity.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ActiveSableCompanion {
    /** The sub-level whose plot holds this plot-grid position. */
    @Nullable
    public SubLevel getContaining(Level level, Vec3i pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
        return plot == null || plot.getSubLevel().isRemoved() ? null : plot.getSubLevel();
    }

    /** Loaded sub-levels whose world bounding box meets the box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!sub.isRemoved() && sub.boundingBox().intersects(box)) out.add(sub);
        }
        return out;
    }

    @Nullable
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        return EntitySubLevelUtil.getTrackingOrVehicleSubLevel(entity);
    }

    @Nullable
    public SubLevel getTrackingSubLevel(Entity entity) {
        return EntitySubLevelUtil.getTrackingSubLevel(entity);
    }
}
