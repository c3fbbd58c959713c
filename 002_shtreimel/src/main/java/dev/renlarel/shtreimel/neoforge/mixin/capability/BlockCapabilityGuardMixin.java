package dev.renlarel.shtreimel.neoforge.mixin.capability;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Seals the direct cross-claim capability path: a block capability is hidden when inventory access
 * at its position is not allowed.
 */
@Mixin(value = BlockCapability.class, remap = false)
public abstract class BlockCapabilityGuardMixin {
    /**
     * Injected at RETURN, so the capability is computed first and only a non-null result costs a
     * claim lookup. The context argument is ignored, so every capability type is guarded alike.
     */
    @Inject(
            method = "getCapability(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;Ljava/lang/Object;)Ljava/lang/Object;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardCapability(Level level,
                                           BlockPos pos,
                                           @Nullable BlockState state,
                                           @Nullable BlockEntity blockEntity,
                                           Object context,
                                           CallbackInfoReturnable<Object> cir) {
        // Both switches must be on, matching the hopper guard.
        if (!GuardSettings.enabled || !GuardSettings.crossClaimInventories) return;
        // A null result has nothing to hide, so the claim lookup is skipped.
        if (cir.getReturnValue() == null) return;
        // Returning null makes the caller behave as if the block had no capability.
        if (!ClaimGuard.allowInventory(level, pos)) {
            cir.setReturnValue(null);
        }
    }
}
