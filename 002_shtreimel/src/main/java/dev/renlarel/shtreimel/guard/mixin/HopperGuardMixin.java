package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps hoppers out of containers and dropped items where inventory access is not allowed.
 */
@Mixin(HopperBlockEntity.class)
public abstract class HopperGuardMixin {
    /**
     * Every container lookup, pushing and pulling, ends in this overload; a refused container
     * looks like no container.
     */
    @Inject(
            method = "getContainerAt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;DDD)Lnet/minecraft/world/Container;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private static void shtreimel$guardContainerAt(Level level,
                                                    BlockPos pos,
                                                    BlockState state,
                                                    double x,
                                                    double y,
                                                    double z,
                                                    CallbackInfoReturnable<Container> cir) {
        // Both switches must be on; crossClaimInventories alone does nothing while the guard is
        // disabled.
        if (!GuardSettings.enabled || !GuardSettings.crossClaimInventories) return;
        // A null result has nothing to hide, so the claim lookup is skipped.
        if (cir.getReturnValue() == null) return;
        if (!ClaimGuard.allowInventory(level, pos)) {
            // With no container returned, the hopper neither pushes into nor pulls from that
            // block.
            cir.setReturnValue(null);
        }
    }

    /**
     * Checked at HEAD, before any part of the stack moves. The target container is not consulted;
     * only the item's block position is.
     */
    @Inject(
            method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void shtreimel$guardItemPickup(Container container,
                                                  ItemEntity item,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // The same two switches as the container lookup, so items and containers are guarded
        // together.
        if (!GuardSettings.enabled || !GuardSettings.crossClaimInventories) return;
        // Judged where the item lies; returning false leaves it on the ground.
        if (!ClaimGuard.allowInventory(item.level(), item.blockPosition())) {
            cir.setReturnValue(false);
        }
    }
}
