// Stand-in for Sable's SubLevelContainer: a level's sub-levels, each in its own plot of the plot grid, plus observers.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public abstract class SubLevelContainer {
    /** Plots per side of the plot grid. */
    public static final int GRID_SIZE = 256;
    /** Default grid origin in plot units: plot chunks start near block 1,228,800 on x and z. */
    public static final int DEFAULT_ORIGIN = 4800;

    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Level level;
    private final Vector2i origin;
    protected final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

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

    /** Whether a block position lies in the plot grid. */
    public boolean inBounds(BlockPos pos) {
        int px = (pos.getX() >> 4) >> LevelPlot.LOG_SIZE;
        int pz = (pos.getZ() >> 4) >> LevelPlot.LOG_SIZE;
        return px >= origin.x && px < origin.x + GRID_SIZE && pz >= origin.y && pz < origin.y + GRID_SIZE;
    }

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
