/*
 * Inside the physics system's tick, each block-entity actor's sable$tick call runs with its
 * sub-level pushed into GuardContext as the acting ship. This matches what the prePhysicsTick
 * wrapper does for physics ticks.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class SubLevelActorFrameMixin {
    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/block/BlockEntitySubLevelActor;sable$tick(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V"
            ),
            require = 0
    )
    private void shtreimel$frameActorTick(BlockEntitySubLevelActor actor,
                                          ServerSubLevel subLevel,
                                          Operation<Void> original) {
        boolean pushed = false;
        if (GuardSettings.enabled) {
            try {
                // The push happens only with guarding on. A failure while pushing leaves pushed
                // false, so no pop follows and the actor still ticks.
                pushed = GuardContext.pushShip(subLevel.getLevel(), subLevel.getUniqueId());
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            original.call(actor, subLevel);
        } finally {
            // Popping in finally keeps the context balanced even if the actor's tick throws.
            if (pushed) GuardContext.pop();
        }
    }
}
