/*
 * Adds claim checks to the permission tests inside Sable's gizmo move packet handler. Each of the
 * two wrapped hasPermissions calls, on Player or on ServerPlayer, still runs its original test and
 * then also requires shtreimel$allowed. A refusal therefore makes the handler treat the player as
 * lacking permission. shtreimel$allowed reads the packet's target sub-level id and target position
 * from the shadowed fields.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundGizmoMoveSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ServerboundGizmoMoveSubLevelPacket.class, remap = false)
public abstract class GizmoGuardMixin {
    /**
     * This is the id of the sub-level the packet targets, and ClaimGuard.findShip resolves it to a
     * ship.
     */
    @Shadow @Final private UUID subLevel;
    @Shadow @Final private Vector3d position;

    @WrapOperation(
            method = "handle",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;hasPermissions(I)Z",
                    remap = true
            ),
            require = 0
    )
    private boolean shtreimel$guardGizmoPlayer(Player player, int permissionLevel, Operation<Boolean> original) {
        // Because of short-circuiting, the claim check runs only when the original permission test
        // passes.
        return original.call(player, permissionLevel) && shtreimel$allowed(player);
    }

    @WrapOperation(
            method = "handle",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;hasPermissions(I)Z",
                    remap = true
            ),
            require = 0
    )
    private boolean shtreimel$guardGizmoServerPlayer(ServerPlayer player, int permissionLevel, Operation<Boolean> original) {
        return original.call(player, permissionLevel) && shtreimel$allowed(player);
    }

    private boolean shtreimel$allowed(Player player) {
        // With guarding or tools disabled, or when the player is not a ServerPlayer, the original
        // permission result stands unchanged.
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled || !(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }

        try {
            // This is a separate threshold from GuardSettings, and it is required in addition to
            // the level the handler itself asks for.
            if (!serverPlayer.hasPermissions(GuardSettings.gizmoPermissionLevel)) return false;

            ServerSubLevel ship = ClaimGuard.findShip(serverPlayer.serverLevel(), subLevel);
            if (ship != null && !PlayerGuard.mayMoveShip(serverPlayer, ship, "gizmo")) {
                return false;
            }

            // The position is checked in the ship's level when a ship was found, and otherwise in
            // the player's own level. A null position skips the position check.
            ServerLevel level = ship != null ? ship.getLevel() : serverPlayer.serverLevel();
            return position == null || PlayerGuard.mayUseAt(
                    serverPlayer,
                    level,
                    new Vec3(position.x, position.y, position.z),
                    "gizmo"
            );
        } catch (Throwable ignored) {
            // Any failure denies the move instead of allowing it.
            return false;
        }
    }
}
