// Stand-in for Sable's BeehiveBlockCallback: a beehive hit hard enough by a ship breaks.
package dev.ryanhcode.sable.physics.callback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public class BeehiveBlockCallback extends FragileBlockCallback {
    /** Impact speed (m/s) above which the hive breaks. */
    public static final double BREAK_SPEED = 2.0;

    @Override
    public CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d hitVelocity) {
        if (hitVelocity.length() < BREAK_SPEED) return CollisionResult.NONE;
        level.destroyBlock(pos, true);
        return new CollisionResult(true, 0.8);
    }
}
