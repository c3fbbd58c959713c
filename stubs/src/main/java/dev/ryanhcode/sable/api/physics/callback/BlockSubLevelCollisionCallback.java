// Stand-in for Sable's BlockSubLevelCollisionCallback: what happens to a block a sub-level hits.
package dev.ryanhcode.sable.api.physics.callback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public interface BlockSubLevelCollisionCallback {
    CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitVelocity);

    /** {@code blockBroken}: the hit block was removed; {@code velocityFactor}: how much of the ship's speed remains. */
    record CollisionResult(boolean blockBroken, double velocityFactor) {
        public static final CollisionResult NONE = new CollisionResult(false, 1.0);
    }
}
