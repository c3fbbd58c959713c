/*
 * Stops a block state's after-break drop step at any position where ClaimGuard refuses world
 * changes, while guarding is switched on. The check runs at the head of spawnAfterBreak and
 * cancels it, so none of that method's body runs.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateSpawnAfterBreakGuardMixin {
    @Inject(
            method = "spawnAfterBreak",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardSpawnAfterBreak(ServerLevel level,
                                                BlockPos pos,
                                                ItemStack tool,
                                                boolean dropXp,
                                                CallbackInfo ci) {
        // Both conditions must hold to cancel. With GuardSettings.enabled false, the claim check
        // is never called, because the && short-circuits.
        if (GuardSettings.enabled && !ClaimGuard.allowWorldChange(level, pos)) {
            ci.cancel();
        }
    }
}
