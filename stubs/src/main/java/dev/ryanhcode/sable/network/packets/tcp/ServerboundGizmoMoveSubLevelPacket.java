// Stand-in for Sable's gizmo packet: a player (op level 2) drags a ship to a new position.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import foundry.veil.api.network.handler.ServerPacketContext;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.joml.Vector3d;

public record ServerboundGizmoMoveSubLevelPacket(UUID subLevel, Vector3d position) {
    public static final int PERMISSION_LEVEL = 2;

    public void handle(ServerPacketContext context) {
        ServerPlayer player = context.player();
        if (player == null || !player.hasPermissions(PERMISSION_LEVEL)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null || !(container.getSubLevel(subLevel) instanceof ServerSubLevel ship) || ship.isRemoved()) return;
        container.physicsSystem().getPipeline().teleport(ship, position, ship.logicalPose().orientation());
    }
}
