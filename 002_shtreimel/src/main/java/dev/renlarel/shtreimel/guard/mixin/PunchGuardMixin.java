/*
 * Wraps the tryPunch call in Sable's punch packet handler, so that a player can punch a ship only
 * if PlayerGuard.mayMoveShip allows it. The ship is found from the punched block position in the
 * packet. The player is found by UUID through the physics system's level and its server's player
 * list. A refused or failed check returns false and tryPunch is never called.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ServerboundPunchSubLevelPacket.class, remap = false)
public abstract class PunchGuardMixin {
    /**
     * This block position comes from the packet and is used to find which sub-level, if any,
     * contains it.
     */
    @Shadow @Final private BlockPos punchedBlock;

    @WrapOperation(
            method = "handle",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem;tryPunch(Ljava/util/UUID;I)Z"
            ),
            require = 0
    )
    private boolean shtreimel$guardPunch(SubLevelPhysicsSystem system,
                                         UUID playerId,
                                         int cooldown,
                                         Operation<Boolean> original) {
        if (GuardSettings.enabled && GuardSettings.toolsEnabled) {
            try {
                ServerLevel level = system.getLevel();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                SubLevel target = Sable.HELPER.getContaining(level, punchedBlock);
                // The check applies only when the player is online and the block lies in a
                // server-side sub-level. A null player, or a block outside any ship, falls through
                // to the original call.
                if (player != null && target instanceof ServerSubLevel ship &&
                        !PlayerGuard.mayMoveShip(player, ship, "punch")) {
                    return false;
                }
            } catch (Throwable ignored) {
                // Any failure while resolving the player or the ship refuses the punch.
                return false;
            }
        }
        return original.call(system, playerId, cooldown);
    }
}
