/*
 * After an explosion has collected its affected blocks, this hands that block list to
 * ExplosionGuard.filter together with the explosion's level. It does so only when guarding and
 * explosion protection are both on.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ExplosionGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Explosion.class)
public abstract class ExplosionGuardMixin {
    /**
     * This is the shadowed level that the explosion belongs to, and it is passed on to the filter.
     */
    @Shadow @Final private Level level;

    @Inject(
            method = "explode",
            at = @At("TAIL"),
            require = 0
    )
    private void shtreimel$filterExplosion(CallbackInfo ci) {
        if (!GuardSettings.enabled || !GuardSettings.explosionProtection) return;
        try {
            // The double cast gives the mixin a typed reference to the explosion instance it is
            // applied to. Because the injection sits at TAIL, getToBlow already holds the full
            // list here.
            Explosion self = (Explosion) (Object) this;
            ExplosionGuard.filter(level, self, self.getToBlow());
        } catch (Throwable ignored) {
        }
    }
}
