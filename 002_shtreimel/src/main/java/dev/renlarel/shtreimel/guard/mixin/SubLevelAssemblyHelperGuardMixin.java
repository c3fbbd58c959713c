package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.dupe.AssemblyDropGuard;
import dev.renlarel.shtreimel.guard.AssemblyGuard;
import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Manual assembly protection: filters block moves, refuses gathers that touch denied blocks,
 * optionally suppresses drops from vacated blocks, and records the owner of assembled sublevels.
 * require = 0: a reshaped pipeline becomes a no-op, never a crash.
 */
@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class SubLevelAssemblyHelperGuardMixin {

    // Filters the blocks moveBlocks may move; a null result skips the move entirely.
    @WrapMethod(method = "moveBlocks", require = 0)
    private static void shtreimel$guardMoveBlocks(
            ServerLevel level,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks,
            Operation<Void> original
    ) {
        // filterMove returns the subset that may move, or null to deny the whole assembly.
        Iterable<BlockPos> allowed;
        try {
            allowed = AssemblyGuard.filterMove(level, transform, blocks);
        } catch (Throwable ignored) { // guard fault must not crash assembly — fail open
            // On a guard fault every requested block moves unfiltered.
            allowed = blocks;
        }
        if (allowed == null) return; // assembly wholly denied
        original.call(level, transform, allowed);
    }

    // moveBlocks clears each vacated source position by writing AIR through
    // LevelChunk.setBlockState. When drop suppression is enabled, such an AIR write is wrapped
    // in an AssemblyDropGuard scope so the removal does not spawn drops.
    @WrapOperation(
            method = "moveBlocks",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunk;setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
                    remap = true
            ),
            require = 0
    )
    private static BlockState shtreimel$suppressRemovalDrops(
            LevelChunk chunk,
            BlockPos pos,
            BlockState newState,
            boolean isMoving,
            Operation<BlockState> original
    ) {
        // Only AIR writes open the guard; any other write passes through unguarded.
        boolean suppressed = false;
        if (GuardSettings.suppressAssemblyDrops && newState.isAir()) { // zero cost while disabled
            try {
                // open reports whether it actually opened a scope; close is called only for a
                // scope that was opened here.
                suppressed = AssemblyDropGuard.open(chunk.getLevel(), pos);
            } catch (Throwable ignored) { // guard fault must NOT break assembly — fail open
                suppressed = false;
            }
        }
        // The finally closes the opened scope even if the wrapped write throws, so suppression
        // never outlives this one AIR write.
        try {
            return original.call(chunk, pos, newState, isMoving);
        } finally {
            if (suppressed) AssemblyDropGuard.close();
        }
    }

    // A gather is all-or-nothing: if any gathered block is denied, the whole gather is
    // refused by replacing the result with NO_BLOCKS.
    @Inject(method = "gatherConnectedBlocks", at = @At("RETURN"), cancellable = true, require = 0)
    private static void shtreimel$guardGather(
            BlockPos startBlock,
            ServerLevel level,
            int maxBlocks,
            SubLevelAssemblyHelper.FrontierPredicate frontierPredicate,
            CallbackInfoReturnable<SubLevelAssemblyHelper.GatherResult> cir
    ) {
        // Both the global switch and the assembly switch must be on for gathers to be checked.
        if (!(GuardSettings.enabled && GuardSettings.assemblyProtection)) return; // zero cost while inert
        try {
            SubLevelAssemblyHelper.GatherResult result = cir.getReturnValue();
            // Failed, non-success or block-less results pass through unchanged; only a successful
            // gather can be refused.
            if (result == null || result.assemblyState() != SubLevelAssemblyHelper.GatherResult.State.SUCCESS
                    || result.blocks() == null) {
                return;
            }

            // The first denied block decides; the remaining blocks are not checked.
            for (BlockPos pos : result.blocks()) {
                if (AssemblyGuard.deniedBlock(level, pos, startBlock) != null) {
                    // The refusal keeps the original checkedBlocks count and nulls the other
                    // fields.
                    cir.setReturnValue(new SubLevelAssemblyHelper.GatherResult(
                            null,
                            result.checkedBlocks(),
                            null,
                            SubLevelAssemblyHelper.GatherResult.State.NO_BLOCKS
                    ));
                    return;
                }
            }
        } catch (Throwable ignored) { // guard fault must NOT break gathering — fail open
        }
    }

    // Records the owner of a sublevel created by assembleBlocks, resolved from its anchor block.
    @Inject(method = "assembleBlocks", at = @At("RETURN"), require = 0)
    private static void shtreimel$recordOwner(
            ServerLevel level,
            BlockPos anchor,
            Iterable<BlockPos> blocks,
            BoundingBox3ic mergeBounds,
            CallbackInfoReturnable<ServerSubLevel> cir
    ) {
        try {
            // The owner lookup runs after assembly; any fault is swallowed so recording can never
            // undo or break the assembly.
            ClaimGuard.onAssembled(level, anchor, cir.getReturnValue());
        } catch (Throwable ignored) {
        }
    }
}
