package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards player resizes of Honey Glue ({@code HoneyGlueEntity.setBoundsAndSync}): the player must be
 * allowed to use both the current bounds and the new bounds, otherwise the resize is cancelled.
 * The inject is {@code require = 0}, so a missing class or signature just skips it.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity", remap = false)
public abstract class HoneyGlueEntityGuardMixin {
    @Inject(method = "setBoundsAndSync(Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void shtreimel$guardResize(AABB bounds, Player player,
                                       org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Tool guards need both the master switch and the tools switch to be on.
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled) {
            return;
        }
        // Resizes with no server player behind them, for example a null or client-side player, are
        // not guarded.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return; // no server player behind the resize
        }
        try {
            final Entity self = (Entity) (Object) this;
            // Area checks need a server level, so a resize on the client side passes through.
            if (!(self.level() instanceof ServerLevel level)) {
                return;
            }
            // The current box is checked as well as the new one, so a player cannot shrink or move
            // glue that covers an area they may not use. A null new box is checked only for its
            // current bounds.
            if (!PlayerGuard.mayUseArea(serverPlayer, level, self.getBoundingBox(), "honey_glue_resize")
                    || (bounds != null
                    && !PlayerGuard.mayUseArea(serverPlayer, level, bounds, "honey_glue_resize"))) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // Never let the guard crash resizing under a changed signature.
        }
    }
}
