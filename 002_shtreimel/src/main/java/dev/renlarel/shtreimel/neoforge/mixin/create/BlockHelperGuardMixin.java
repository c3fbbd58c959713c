/*
 * Cancels Create's BlockHelper.destroyBlockAs at its start whenever guarding is on and ClaimGuard
 * refuses a world change at the target position. The whole method body is then skipped, so the
 * block is not broken.
 */
package dev.renlarel.shtreimel.neoforge.mixin.create;

import com.simibubi.create.foundation.utility.BlockHelper;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates Create's drills, saws and harvesters before they break a block: {@code BlockHelper.destroyBlockAs}
 * is cancelled wherever {@link ClaimGuard#allowWorldChange} refuses the change.
 */
@Mixin(value = BlockHelper.class, remap = false)
public abstract class BlockHelperGuardMixin {

    /**
     * With require = 0, the mixin still applies if this target method is not found; the guard is
     * then just absent.
     */
    @Inject(method = "destroyBlockAs", at = @At("HEAD"), cancellable = true, require = 0)
    private static void shtreimel$guardDestroy(final Level level, final BlockPos pos, final Player player,
                                               final ItemStack tool, final float effectChance,
                                               final Consumer<ItemStack> dropAction, final CallbackInfo ci) {
        // With the master switch off, the call proceeds untouched. Unlike the contraption hooks,
        // no separate feature flag is checked here.
        if (!GuardSettings.enabled) return;
        if (!ClaimGuard.allowWorldChange(level, pos)) ci.cancel();
    }
}
