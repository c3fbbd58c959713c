// Stand-in for Sable's SubLevelContainer: a level's sub-levels, each in its own plot of the plot grid, plus observers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public abstract class SubLevelContainer {
    /** Plots per side of the plot grid is {@code 1 << LOG_SIDE_LENGTH}. */
    private static final int LOG_SIDE_LENGTH = 8;
    /** Default grid origin in plot units: plot chunks start near block 1,228,800 on x and z. */
    public static final int DEFAULT_ORIGIN = 4800;

    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Level level;
    private final Vector2i origin;
    protected final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();
    /** Every plot in use, by absolute plot coordinates ({@link ChunkPos#asLong}). */
    protected final Map<Long, SubLevel> plots = new HashMap<>();

    protected SubLevelContainer(Level level, Vector2i origin) {
        this.level = level;
        this.origin = origin;
        CONTAINERS.put(level, this);
    }

    @Nullable
    public static SubLevelContainer getContainer(Level level) {
        return level == null ? null : CONTAINERS.get(level);
    }

    @Nullable
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return level == null ? null : (ServerSubLevelContainer) CONTAINERS.get(level);
    }

    /** Forgets the container of a level (the level is shutting down). */
    public static void removeContainer(Level level) {
        CONTAINERS.remove(level);
    }

    public Level getLevel() {
        return level;
    }

    /** The plot-grid origin in plot units (y holds the z axis). */
    public Vector2i getOrigin() {
        return origin;
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    /** Gives each observer its tick; the host calls this once per server tick. */
    public void tick() {
        for (SubLevelObserver observer : observers) observer.tick(this);
    }

    public int getLogSideLength() {
        return LOG_SIDE_LENGTH;
    }

    /** Whether a block position lies in the plot grid. */
    public boolean inBounds(BlockPos pos) {
        int px = (pos.getX() >> 4) >> LevelPlot.LOG_SIZE;
        int pz = (pos.getZ() >> 4) >> LevelPlot.LOG_SIZE;
        int side = 1 << getLogSideLength();
        return px >= origin.x && px < origin.x + side && pz >= origin.y && pz < origin.y + side;
    }

    /** The sub-level in the plot at these grid coordinates (relative to the origin), if that plot is in use. */
    @Nullable
    public SubLevel getSubLevel(int x, int z) {
        return plots.get(ChunkPos.asLong(origin.x + x, origin.y + z));
    }

    /** Reserves the plot at these grid coordinates and makes a sub-level with this pose in it. */
    public SubLevel allocateSubLevel(UUID uuid, int x, int z, Pose3d pose) {
        int side = 1 << getLogSideLength();
        if (x < 0 || z < 0 || x >= side || z >= side) throw new IllegalArgumentException("Plot " + x + ", " + z + " is off the grid");
        if (getSubLevel(x, z) != null) throw new IllegalArgumentException("Plot " + x + ", " + z + " is taken");
        if (getSubLevel(uuid) != null) throw new IllegalArgumentException("Sub-level " + uuid + " already exists");
        SubLevel sub = createSubLevel(origin.x + x, origin.y + z, pose, uuid);
        plots.put(ChunkPos.asLong(origin.x + x, origin.y + z), sub);
        return sub;
    }

    /** {@link #allocateSubLevel} in the first free plot, under a random UUID. */
    public SubLevel allocateNewSubLevel(Pose3d pose) {
        int side = 1 << getLogSideLength();
        for (int i = 0; i < side * side; i++) {
            if (getSubLevel(i % side, i / side) == null) return allocateSubLevel(UUID.randomUUID(), i % side, i / side, pose);
        }
        throw new IllegalStateException("The plot grid of " + level + " is full");
    }

    protected abstract SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid);

    @Nullable
    public abstract SubLevel getSubLevel(UUID id);

    /** The plot containing the chunk at these chunk coordinates, if one is in use. */
    @Nullable
    public abstract LevelPlot getPlot(int chunkX, int chunkZ);

    public abstract int getLoadedCount();

    public abstract List<? extends SubLevel> getAllSubLevels();

    /** Removes the sub-level in the plot at these plot-grid coordinates (relative to the origin). */
    public abstract void removeSubLevel(int plotX, int plotZ, SubLevelRemovalReason reason);
}
