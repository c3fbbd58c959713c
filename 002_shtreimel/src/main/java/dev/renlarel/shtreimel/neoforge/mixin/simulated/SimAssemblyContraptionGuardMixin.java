package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import dev.renlarel.shtreimel.guard.AssemblyGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards Simulated's assembly scan: a block that would otherwise be allowed to move is refused
 * when {@link AssemblyGuard#deniedBlock} denies it, using the contraption's anchor (or, failing
 * that, the position the structure search started from) as origin.
 */
@Mixin(targets = "dev.simulated_team.simulated.util.assembly.SimAssemblyContraption", remap = false)
public abstract class SimAssemblyContraptionGuardMixin {
    @Shadow @Final public BlockPos anchor;
    /**
     * Holds the search start for this contraption, as a fallback origin while no anchor is set.
     */
    @Unique private BlockPos shtreimel$searchStart;

    /**
     * Records the start before the search runs, so movementAllowed calls made during the search
     * can use it.
     */
    @Inject(method = "searchMovedStructure", at = @At("HEAD"), require = 0)
    private void shtreimel$rememberStart(Level level, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Stored as an immutable copy, so a mutable position the caller reuses cannot change it
        // later.
        shtreimel$searchStart = pos == null ? null : pos.immutable();
    }

    /**
     * Runs at return, so it only narrows the stock answer and never allows a block the stock code
     * refused.
     */
    @Inject(method = "movementAllowed", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$guardMovement(BlockState state, Level level, BlockPos pos,
                                         CallbackInfoReturnable<Boolean> cir) {
        if (!GuardSettings.enabled || !GuardSettings.assemblyProtection) {
            return;
        }
        // Only blocks the stock code would move are checked, and only on a server level.
        if (Boolean.TRUE.equals(cir.getReturnValue()) && level instanceof ServerLevel serverLevel) {
            try {
                // The anchor wins when it is set. Otherwise the search start is used, which may
                // still be null if no search was recorded.
                final BlockPos origin = anchor != null ? anchor : shtreimel$searchStart;
                if (AssemblyGuard.deniedBlock(serverLevel, pos, origin) != null) {
                    cir.setReturnValue(false);
                }
            } catch (Throwable ignored) {
                // The guard must never break assembly itself.
            }
        }
    }
}
