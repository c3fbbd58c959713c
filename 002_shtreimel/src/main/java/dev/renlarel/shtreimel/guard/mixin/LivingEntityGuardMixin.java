/*
 * Blocks damage to non-hostile living entities wherever ClaimGuard.allowEntity refuses it. It does
 * this by returning false from hurt before any of hurt's body runs, and only while guarding and
 * entity protection are both on.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityGuardMixin {
    @Inject(
            method = "hurt",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardHurt(DamageSource source,
                                     float amount,
                                     CallbackInfoReturnable<Boolean> cir) {
        if (!GuardSettings.enabled || !GuardSettings.entityProtection) return;
        // Hostile mobs are never protected
        if ((Object) this instanceof Enemy) return;
        // The entity and the "entity_hurt" tag go to allowEntity, and a refusal makes hurt return
        // false. There is no catch here, so an exception from allowEntity reaches the caller of
        // hurt.
        if (!ClaimGuard.allowEntity((LivingEntity) (Object) this, "entity_hurt")) {
            cir.setReturnValue(false);
        }
    }
}
