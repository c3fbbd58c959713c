// Stand-in for Create's Contraption: blocks held around an anchor, placed back into the world on disassembly.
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
