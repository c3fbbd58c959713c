// Stand-in for Create's Contraption: blocks lifted out of the world around an anchor, placed back on disassembly.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.contraption.ContraptionType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Contraption {
    public BlockPos anchor;
    public AbstractContraptionEntity entity;
    /** Captured blocks by their offset from the anchor. */
    protected final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public abstract ContraptionType getType();

    protected boolean movementAllowed(BlockState state, Level level, BlockPos pos) {
        return !state.isAir();
    }

    /** Moves the block at pos into the contraption when movement is allowed. */
    public boolean capture(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!movementAllowed(state, level, pos)) return false;
        blocks.put(new BlockPos(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ()), state);
        level.removeBlock(pos, false);
        return true;
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    /** Places each block where the transform puts it, if that spot is free; blocks that find no room are lost. */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            BlockPos target = transform.apply(block.getKey());
            if (world.getBlockState(target).isAir()) {
                world.setBlock(target, block.getValue(), 3);
            }
        }
        blocks.clear();
    }
}
