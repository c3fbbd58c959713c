/*
 * Runs just before handle calls toggleLock. It uses the handling player, captured from handle's
 * locals by type, and the packet's shadowed sub-level UUID. The ship is looked up in the player's
 * own server level, then range and move rights are checked in that order. A failure cancels the
 * rest of handle, so toggleLock does not run.
 */
package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import com.llamalad7.mixinextras.sugar.Local;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards the Physics Staff's <b>lock toggle</b>, sent in {@code PhysicsStaffActionPacket} separately
 * from the drag ({@link PhysicsStaffGuardMixin}). Before {@code toggleLock} runs, the player must be
 * within staff range of the ship and allowed to move it, otherwise the packet handling is cancelled.
 */
@Mixin(targets =
        "dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket",
        remap = false)
public abstract class PhysicsStaffLockGuardMixin {
    /**
     * UUID of the ship this packet targets. It is read from the packet's own field because the
     * injection does not capture the toggleLock argument.
     */
    @Shadow @Final protected UUID subLevel;

    @Inject(method = "handle", at = @At(value = "INVOKE",
            target = "Ldev/simulated_team/simulated/content/physics_staff/PhysicsStaffServerHandler;"
                    + "toggleLock(Ljava/util/UUID;)V"), cancellable = true, require = 0)
    private void shtreimel$guardLock(CallbackInfo ci,
                                     @Local Player player) {
        // A player who is absent or not a server player leaves the lock toggle unguarded.
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled
                || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        try {
            final ServerLevel level = serverPlayer.serverLevel();
            final ServerSubLevel ship = ClaimGuard.findShip(level, this.subLevel);
            // An unknown sub-level UUID skips the guard and leaves the toggle to run as usual.
            if (ship == null) {
                return;
            }
            if (!PlayerGuard.withinStaffRange(serverPlayer, ship)
                    || !PlayerGuard.mayMoveShip(serverPlayer, ship, "physics_staff_lock")) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
