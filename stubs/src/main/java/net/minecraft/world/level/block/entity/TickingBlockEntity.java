// Stand-in for Minecraft's TickingBlockEntity: a level's handle that ticks one block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();

    BlockPos getPos();
}
