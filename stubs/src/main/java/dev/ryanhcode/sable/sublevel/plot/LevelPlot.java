// Stand-in for Sable's LevelPlot: the plot-grid cell holding a sub-level's blocks, block entity actors and reaction wheels.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelReactionWheel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LevelPlot {
    /** Chunks per plot side is {@code 1 << LOG_SIZE}. */
    public static final int LOG_SIZE = 4;

    /** The plot's absolute position on the plot grid (plot units; chunk x of its first chunk is {@code x << LOG_SIZE}). */
    public final ChunkPos plotPos;
    private final SubLevel subLevel;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<ChunkPos, PlotChunkHolder> chunks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntitySubLevelActor> actors = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntitySubLevelReactionWheel> reactionWheels = new LinkedHashMap<>();

    protected LevelPlot(SubLevel subLevel, ChunkPos plotPos) {
        this.subLevel = subLevel;
        this.plotPos = plotPos;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public int minBlockX() {
        return (plotPos.x << LOG_SIZE) << 4;
    }

    public int minBlockZ() {
        return (plotPos.z << LOG_SIZE) << 4;
    }

    /** Block at the middle of the plot, at height {@code y}. */
    public BlockPos getCenterBlock(int y) {
        int half = (1 << LOG_SIZE) << 3;
        return new BlockPos(minBlockX() + half, y, minBlockZ() + half);
    }

    public boolean contains(BlockPos pos) {
        return ((pos.getX() >> 4) >> LOG_SIZE) == plotPos.x && ((pos.getZ() >> 4) >> LOG_SIZE) == plotPos.z;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets a block of this plot (plot-grid position); air removes it. Returns the previous state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        if (!contains(pos)) throw new IllegalArgumentException(pos + " lies outside plot " + plotPos);
        BlockPos key = pos.immutable();
        ChunkPos chunk = new ChunkPos(key.getX() >> 4, key.getZ() >> 4);
        BlockState old = state.isAir() ? blocks.remove(key) : blocks.put(key, state);
        if (old == null && !state.isAir()) {
            chunks.computeIfAbsent(chunk, c -> new PlotChunkHolder()).blockCount++;
        } else if (old != null && state.isAir()) {
            PlotChunkHolder holder = chunks.get(chunk);
            if (--holder.blockCount == 0) chunks.remove(chunk);
            actors.remove(key);
            reactionWheels.remove(key);
        }
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    /** The plot's blocks by plot-grid position. */
    public Map<BlockPos, BlockState> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public int getBlockCount() {
        return blocks.size();
    }

    /** Plot-space box of all blocks: {minX, minY, minZ, maxX, maxY, maxZ}, block corners included. */
    public double[] getLocalBounds() {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BlockPos p : blocks.keySet()) {
            b[0] = Math.min(b[0], p.getX());
            b[1] = Math.min(b[1], p.getY());
            b[2] = Math.min(b[2], p.getZ());
            b[3] = Math.max(b[3], p.getX() + 1);
            b[4] = Math.max(b[4], p.getY() + 1);
            b[5] = Math.max(b[5], p.getZ() + 1);
        }
        return b;
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }

    public Iterable<BlockEntitySubLevelActor> getBlockEntityActors() {
        return Collections.unmodifiableCollection(actors.values());
    }

    public Collection<BlockEntitySubLevelReactionWheel> getBlockEntityReactionWheels() {
        return Collections.unmodifiableCollection(reactionWheels.values());
    }

    public Set<Map.Entry<BlockPos, BlockEntitySubLevelReactionWheel>> getBlockEntityReactionWheelMap() {
        return Collections.unmodifiableMap(reactionWheels).entrySet();
    }
}
