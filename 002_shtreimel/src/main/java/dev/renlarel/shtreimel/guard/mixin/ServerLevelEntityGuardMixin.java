/*
 * Screens each entity at the start of addFreshEntity on a server level. First, AssemblyDropGuard
 * may suppress the entity. Then, with impact protection on, primed TNT created during a physics
 * step without an attributed actor is refused wherever ClaimGuard.allowImpact denies its block
 * position. A refused entity is discarded and addFreshEntity returns false.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.dupe.AssemblyDropGuard;
import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class ServerLevelEntityGuardMixin {
    @Inject(
            method = "addFreshEntity",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardFreshEntity(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Any exception inside this block is swallowed, and the entity is then added normally.
        try {
            // This drop check comes before the settings check, so it applies even when guarding is
            // off.
            if (AssemblyDropGuard.shouldSuppress((ServerLevel) (Object) this, entity)) {
                entity.discard();
                cir.setReturnValue(false);
                return;
            }

            if (!GuardSettings.enabled || !GuardSettings.impactProtection) return;
            // Only TNT primed by a physics step with no attributed actor (i.e. an impact) is checked
            if (!(entity instanceof PrimedTnt) || GuardContext.currentActor() != null ||
                    SubLevelPhysicsSystem.currentlySteppingSystem == null) {
                return;
            }
            if (!ClaimGuard.allowImpact((ServerLevel) (Object) this, entity.blockPosition())) {
                entity.discard();
                cir.setReturnValue(false);
            }
        } catch (Throwable ignored) {
        }
    }
}
