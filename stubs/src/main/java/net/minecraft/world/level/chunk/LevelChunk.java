// Stand-in for Minecraft's LevelChunk: the blocks and block entities of one chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockState getBlockState(BlockPos p) {
        BlockState s = blocks.get(p.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Sets the state; returns the previous state, or null when nothing changed. */
    public @Nullable BlockState setBlockState(BlockPos p, BlockState state, boolean isMoving) {
        BlockState old = getBlockState(p);
        if (old == state) return null;
        if (state.isAir()) {
            blocks.remove(p.asLong());
        } else {
            blocks.put(p.asLong(), state);
        }
        // A block entity for the new block is never created here, unlike Minecraft's LevelChunk.
        if (old.getBlock() != state.getBlock()) {
            BlockEntity be = blockEntities.remove(p);
            if (be != null) be.setRemoved();
        }
        return old;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }
}
