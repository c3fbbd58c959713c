package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses block changes and breaks the claim guard refuses, and credits each block entity's tick
 * to that block entity.
 */
@Mixin(Level.class)
public abstract class LevelGuardMixin {
    /**
     * Refused at HEAD, so no state is written and no neighbour updates or block-change callbacks
     * follow. The flags and recursion budget are ignored for the decision.
     */
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardSetBlock(BlockPos pos,
                                         BlockState state,
                                         int flags,
                                         int recursionLeft,
                                         CallbackInfoReturnable<Boolean> cir) {
        // Returning false reports that nothing changed; ClaimGuard fails open on its own errors.
        if (GuardSettings.enabled && !ClaimGuard.allowWorldChange((Level) (Object) this, pos)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The breaker is ignored; the decision depends only on the position, just as for setBlock.
     */
    @Inject(
            method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardDestroyBlock(BlockPos pos,
                                             boolean dropBlock,
                                             @Nullable Entity breaker,
                                             int recursionLeft,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Refused at the head, so the block neither breaks nor drops.
        if (GuardSettings.enabled && !ClaimGuard.allowWorldChange((Level) (Object) this, pos)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Wraps each block entity's tick inside tickBlockEntities, so guard checks made during that
     * tick run with the block entity's position framed in GuardContext. With require = 0, the tick
     * runs unwrapped if the target is missing.
     */
    @WrapOperation(
            method = "tickBlockEntities",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V"
            ),
            require = 0
    )
    private void shtreimel$frameBlockEntityTick(TickingBlockEntity ticker, Operation<Void> original) {
        boolean pushed = false;
        if (GuardSettings.enabled) {
            // A failing push is swallowed and pushed stays false, so the tick still runs and
            // nothing is popped.
            try {
                pushed = GuardContext.pushBlockEntity((Level) (Object) this, ticker.getPos());
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            // The original tick always runs, whether the guard is on or off and whether the push
            // worked.
            original.call(ticker);
        } finally {
            // Pops only a frame this call pushed, keeping the stack balanced on exceptions.
            if (pushed) GuardContext.pop();
        }
    }
}
