// Stand-in for Sable's punch packet: a player punches a ship's block and pushes the ship, with a cooldown.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import foundry.veil.api.network.handler.ServerPacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.joml.Vector3d;

public record ServerboundPunchSubLevelPacket(BlockPos punchedBlock, Vector3d direction) {
    public static final int COOLDOWN_TICKS = 10;
    /** Impulse of one punch (mass * m/s). */
    public static final double STRENGTH = 2.0;

    public void handle(ServerPacketContext context) {
        ServerPlayer player = context.player();
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.physicsSystem().tryPunch(player.getUUID(), COOLDOWN_TICKS)) return;
        SubLevel target = Sable.HELPER.getContaining(level, punchedBlock);
        if (!(target instanceof ServerSubLevel ship) || direction.lengthSquared() == 0) return;
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        double mass = ship.getMassTracker().getMass();
        if (handle != null && mass > 0) handle.addLinearVelocity(new Vector3d(direction).normalize(STRENGTH / mass));
    }
}
