// Stand-in for Create's StructureTransform: where a contraption's blocks go back into the world (a translation here).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;

public class StructureTransform {
    private final BlockPos offset;

    public StructureTransform(BlockPos offset) {
        this.offset = offset;
    }

    public BlockPos apply(BlockPos localPos) {
        return new BlockPos(localPos.getX() + offset.getX(), localPos.getY() + offset.getY(), localPos.getZ() + offset.getZ());
    }
}
