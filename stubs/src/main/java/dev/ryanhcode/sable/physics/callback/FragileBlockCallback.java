// Stand-in for Sable's FragileBlockCallback: a fragile block hit by a ship breaks and slows it a little.
package dev.ryanhcode.sable.physics.callback;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class FragileBlockCallback implements BlockSubLevelCollisionCallback {
    @Override
    public CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitVelocity) {
        level.destroyBlock(pos, true);
        return new CollisionResult(true, 0.9);
    }
}
