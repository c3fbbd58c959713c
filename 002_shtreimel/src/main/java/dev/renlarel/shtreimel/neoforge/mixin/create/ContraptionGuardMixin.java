package dev.renlarel.shtreimel.neoforge.mixin.create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import dev.renlarel.shtreimel.guard.AssemblyGuard;
import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.neoforge.guard.CreateGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Claim protection for Create contraptions: blocks the assembly guard denies relative to the
 * contraption's {@link #anchor} are not captured, disassembly is attributed to the contraption,
 * and disassembly does not place blocks where the world change is not allowed.
 */
@Mixin(value = Contraption.class, remap = false)
public abstract class ContraptionGuardMixin {

    /** The contraption's anchor. */
    @Shadow
    public BlockPos anchor;

    /** Refuses capturing a block that the assembly guard denies for this contraption's anchor. */
    @Inject(method = "movementAllowed", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$guardCapture(final BlockState state, final Level level, final BlockPos pos,
                                        final CallbackInfoReturnable<Boolean> cir) {
        if (!GuardSettings.enabled || !GuardSettings.contraptionProtection) return;
        // Only an allowed movement is narrowed; the guard never turns a refusal into an allowance.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        if (level instanceof ServerLevel serverLevel) {
            try {
                // A non-null result means the block is denied and is left out of the contraption.
                if (AssemblyGuard.deniedBlock(serverLevel, pos, anchor) != null) cir.setReturnValue(false);
            } catch (Throwable ignored) {
                // a failing check leaves the movement allowed
            }
        }
    }

    /** Attributes world changes during disassembly to this contraption's principal. */
    @WrapMethod(method = "addBlocksToWorld", require = 0)
    private void shtreimel$frameDisassembly(Level level, StructureTransform transform, Operation<Void> original) {
        // Pop only when a push succeeded, keeping the context stack balanced.
        boolean pushed = false;
        if (GuardSettings.enabled && GuardSettings.contraptionProtection
                && level instanceof ServerLevel serverLevel) {
            try {
                pushed = GuardContext.pushResolved(
                        GuardContext.Kind.CONTRAPTION, level,
                        CreateGuard.principalOf((Contraption) (Object) this, serverLevel));
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            // The finally block pops even if disassembly throws, so later world changes are not
            // misattributed.
            original.call(level, transform);
        } finally {
            if (pushed) GuardContext.pop();
        }
    }

    /**
     * During disassembly, target positions where the world change is not allowed read as bedrock,
     * so the contraption does not place its blocks there.
     */
    @WrapOperation(method = "addBlocksToWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
    private BlockState shtreimel$protectedTargetsAreBedrock(
            final Level level, final BlockPos blockPos, final Operation<BlockState> original) {
        // The original state is read first so every failure path can return it unchanged.
        BlockState state = original.call(level, blockPos);
        try {
            if (!GuardSettings.enabled || !GuardSettings.contraptionProtection) return state;
            // Bedrock at a protected target makes disassembly treat the spot as occupied and skip
            // placing there.
            return ClaimGuard.allowWorldChange(level, blockPos)
                    ? state : Blocks.BEDROCK.defaultBlockState();
        } catch (Throwable e) {
            return state;
        }
    }
}
