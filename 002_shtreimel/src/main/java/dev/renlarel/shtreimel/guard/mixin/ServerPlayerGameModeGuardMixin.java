/*
 * Marks a real player as the acting party in GuardContext for the whole of useItemOn and useItem,
 * so that checks made deeper inside those calls can attribute world changes to that player. Each
 * wrapper pushes before calling the original method. It then pops in a finally block, but only if
 * its own push succeeded, which keeps the context balanced even when the original throws.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
public abstract class ServerPlayerGameModeGuardMixin {
    @WrapMethod(method = "useItemOn", require = 0)
    private InteractionResult shtreimel$attributeUseItemOn(ServerPlayer player,
                                                           Level level,
                                                           ItemStack stack,
                                                           InteractionHand hand,
                                                           BlockHitResult hit,
                                                           Operation<InteractionResult> original) {
        // The push result is kept so that pop runs only for a frame that this call actually added.
        boolean pushed = shtreimel$push(player, level);
        try {
            return original.call(player, level, stack, hand, hit);
        } finally {
            if (pushed) GuardContext.pop();
        }
    }

    @WrapMethod(method = "useItem", require = 0)
    private InteractionResult shtreimel$attributeUseItem(ServerPlayer player,
                                                         Level level,
                                                         ItemStack stack,
                                                         InteractionHand hand,
                                                         Operation<InteractionResult> original) {
        // This works the same way as useItemOn, without the hit result.
        boolean pushed = shtreimel$push(player, level);
        try {
            return original.call(player, level, stack, hand);
        } finally {
            if (pushed) GuardContext.pop();
        }
    }

    /**
     * Returns false without pushing in four cases: guarding is off, ClaimGuard.isRealPlayer
     * rejects the player, pushPlayer declines, or any step throws.
     */
    private static boolean shtreimel$push(ServerPlayer player, Level level) {
        if (!GuardSettings.enabled) return false;
        try {
            return ClaimGuard.isRealPlayer(player) && GuardContext.pushPlayer(level, player.getUUID());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
