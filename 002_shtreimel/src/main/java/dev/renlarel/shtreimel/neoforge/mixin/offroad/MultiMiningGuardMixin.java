package dev.renlarel.shtreimel.neoforge.mixin.offroad;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards Offroad's multi-mining: the guard refuses to <em>queue</em> a multi-mining position where
 * {@link ClaimGuard#allowWorldChange} does not allow a world change.
 */
@Mixin(targets = "dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager", remap = false)
public abstract class MultiMiningGuardMixin {

    /**
     * Runs at the head of addOrRefreshPos, so a refused position is never queued or refreshed.
     * With require = 0 the guard is skipped if the target method is absent.
     */
    @Inject(method = "addOrRefreshPos", at = @At("HEAD"), cancellable = true, require = 0)
    private static void shtreimel$guardQueue(Level level, BlockPos pos, @Coerce Object supplier,
            CallbackInfoReturnable<Boolean> cir) {
        if (GuardSettings.enabled && !ClaimGuard.allowWorldChange(level, pos)) {
            // Returning false both cancels the method and reports to the caller that nothing was
            // queued.
            cir.setReturnValue(false); // the position is not queued
        }
    }
}
