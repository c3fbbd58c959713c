// Stand-in for Sable's BellBlockCallback: a bell hit by a ship stays in place.
package dev.ryanhcode.sable.physics.callback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class BellBlockCallback extends FragileBlockCallback {
    @Override
    public CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitVelocity) {
        return CollisionResult.NONE;
    }
}
