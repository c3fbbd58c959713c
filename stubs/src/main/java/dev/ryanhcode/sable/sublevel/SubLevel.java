// Stand-in for Sable's SubLevel: a ship, i.e. blocks held in a plot of the level and placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    @Nullable
    private String name;
    protected final Pose3d logicalPose = new Pose3d();
    protected final BoundingBox3d boundingBox = new BoundingBox3d();
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId) {
        this.level = level;
        this.uniqueId = uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    @NotNull
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    public abstract LevelPlot getPlot();

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** Recomputes the world bounding box: the plot's block box carried through the current pose. */
    public void updateBoundingBox() {
        LevelPlot plot = getPlot();
        if (plot.getBlockCount() == 0) {
            Vector3d p = logicalPose.position();
            boundingBox.set(p.x, p.y, p.z, p.x, p.y, p.z);
            return;
        }
        double[] b = plot.getLocalBounds();
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        Vector3d c = new Vector3d();
        for (int i = 0; i < 8; i++) {
            c.set((i & 1) == 0 ? b[0] : b[3], (i & 2) == 0 ? b[1] : b[4], (i & 4) == 0 ? b[2] : b[5]);
            logicalPose.transformPosition(c);
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        boundingBox.set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + (name == null ? "" : " \"" + name + "\"") + "]";
    }
}
