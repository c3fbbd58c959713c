// Stand-in for Minecraft's FallingBlockEntity: a block falling under gravity that lands as a block.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private final BlockState blockState;

    public FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(EntityType.FALLING_BLOCK, level);
        setPos(x, y, z);
        this.blockState = state;
    }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * 0.98, (v.y - 0.04) * 0.98, v.z * 0.98);
        BlockPos below = BlockPos.containing(getX(), getY() + getDeltaMovement().y, getZ());
        if (!level().getBlockState(below).isAir() || below.getY() < level().getMinBuildHeight()) {
            BlockPos rest = below.getY() < level().getMinBuildHeight() ? null : below.above();
            // If the spot is taken, the block is lost; Minecraft may drop it as an item.
            if (rest != null && level().getBlockState(rest).isAir()) level().setBlock(rest, blockState, 3);
            discard();
            return;
        }
        super.tick();
    }
}
