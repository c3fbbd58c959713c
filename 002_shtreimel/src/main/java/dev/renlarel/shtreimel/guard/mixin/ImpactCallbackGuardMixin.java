/*
 * Lets the fragile, explosive, bell and beehive block collision callbacks react to a sub-level
 * impact only where ClaimGuard.allowImpact permits it. The same head injection is applied to onHit
 * in each of the four classes. When an impact is refused, the callback returns
 * CollisionResult.NONE at once and skips its own handling.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.physics.callback.BeehiveBlockCallback;
import dev.ryanhcode.sable.physics.callback.BellBlockCallback;
import dev.ryanhcode.sable.physics.callback.ExplosiveBlockCallback;
import dev.ryanhcode.sable.physics.callback.FragileBlockCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {
        FragileBlockCallback.class,
        ExplosiveBlockCallback.class,
        BellBlockCallback.class,
        BeehiveBlockCallback.class
}, remap = false)
public abstract class ImpactCallbackGuardMixin {
    @Inject(
            method = "onHit",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardImpact(ServerLevel level,
                                       BlockPos pos,
                                       BlockState state,
                                       Vector3d hitPos,
                                       CallbackInfoReturnable<BlockSubLevelCollisionCallback.CollisionResult> cir) {
        // The master switch and impact protection must both be on. Otherwise the callback runs
        // untouched.
        if (!GuardSettings.enabled || !GuardSettings.impactProtection) return;
        // If the claim check throws, the exception is ignored and the callback runs normally.
        try {
            if (!ClaimGuard.allowImpact(level, pos)) {
                // Setting a return value on a cancellable head inject skips the rest of onHit.
                cir.setReturnValue(BlockSubLevelCollisionCallback.CollisionResult.NONE);
            }
        } catch (Throwable ignored) {
        }
    }
}
