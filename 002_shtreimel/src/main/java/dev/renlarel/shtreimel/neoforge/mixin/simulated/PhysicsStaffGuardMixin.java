/*
 * Cancels a Physics Staff drag at its start when the player is out of range of the ship or may not
 * move it. The player and the ship are resolved from the UUIDs passed to the drag, through the
 * handler's shadowed level. If either can't be found, or anything throws, the drag goes ahead
 * unguarded.
 */
package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards dragging a ship with the Physics Staff ({@code PhysicsStaffServerHandler.drag}): the
 * player must be within staff range of the ship and allowed to move it, otherwise the drag is
 * cancelled. Gated behind {@code GuardSettings.toolsEnabled}.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler",
        remap = false)
public abstract class PhysicsStaffGuardMixin {
    /**
     * The handler's own level is used both to reach the server's player list and to look up the
     * ship. When it is null, the guard does nothing.
     */
    @Shadow private ServerLevel level;

    @Inject(method = "drag", at = @At("HEAD"), cancellable = true, require = 0)
    private void shtreimel$guardDrag(UUID playerId, UUID subLevelId, Vector3dc globalAnchor,
                                     Vector3dc localAnchor, Quaterniondc orientation,
                                     CallbackInfo ci) {
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled || this.level == null) {
            return;
        }
        try {
            final ServerPlayer player = this.level.getServer().getPlayerList().getPlayer(playerId);
            final ServerSubLevel ship = ClaimGuard.findShip(this.level, subLevelId);
            if (player == null || ship == null) {
                return;
            }
            // Range is checked first, so mayMoveShip only runs for a player close enough to the
            // ship.
            if (!PlayerGuard.withinStaffRange(player, ship)
                    || !PlayerGuard.mayMoveShip(player, ship, "physics_staff")) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
