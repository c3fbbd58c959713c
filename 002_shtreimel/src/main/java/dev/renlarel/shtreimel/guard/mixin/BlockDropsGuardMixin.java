package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops nothing for a break the claim guard refuses at that position.
 */
@Mixin(Block.class)
public abstract class BlockDropsGuardMixin {
    /**
     * The LevelAccessor overload can only be checked for a real Level; any other accessor drops as
     * usual. With require = 0, a missing target skips the injection instead of failing at load.
     */
    @Inject(
            method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void shtreimel$guardDrops(BlockState state,
                                             LevelAccessor level,
                                             BlockPos pos,
                                             @Nullable BlockEntity blockEntity,
                                             CallbackInfo ci) {
        if (GuardSettings.enabled && level instanceof Level world && !ClaimGuard.allowWorldChange(world, pos)) {
            // Cancelling at HEAD skips the whole drop method, not just some of the items.
            ci.cancel();
        }
    }

    /**
     * The overload with a breaker and a tool is judged by position alone; the entity and the tool
     * play no part in the decision.
     */
    @Inject(
            method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void shtreimel$guardDropsWithTool(BlockState state,
                                                     Level level,
                                                     BlockPos pos,
                                                     @Nullable BlockEntity blockEntity,
                                                     @Nullable Entity entity,
                                                     ItemStack tool,
                                                     CallbackInfo ci) {
        if (GuardSettings.enabled && !ClaimGuard.allowWorldChange(level, pos)) {
            ci.cancel();
        }
    }
}
