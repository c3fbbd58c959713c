// Stand-in for Sable's ExplosiveBlockCallback: an explosive block hit by a ship is set off (removed without drops).
package dev.ryanhcode.sable.physics.callback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class ExplosiveBlockCallback extends FragileBlockCallback {
    @Override
    public CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitVelocity) {
        level.removeBlock(pos, false);
        return new CollisionResult(true, 0.5);
    }
}
