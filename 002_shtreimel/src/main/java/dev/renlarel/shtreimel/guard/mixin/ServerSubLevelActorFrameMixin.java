/*
 * Runs each block-entity actor's physics tick inside a server sub-level's prePhysicsTick with that
 * sub-level pushed into GuardContext as the acting ship. This lets world changes the actor makes
 * during the tick be traced to the ship. The push happens only with guarding on, and the frame is
 * popped in finally whenever the push succeeded.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class ServerSubLevelActorFrameMixin {
    @WrapOperation(
            method = "prePhysicsTick",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/block/BlockEntitySubLevelActor;sable$physicsTick(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Ldev/ryanhcode/sable/api/physics/handle/RigidBodyHandle;D)V"
            ),
            require = 0
    )
    private void shtreimel$frameActorPhysicsTick(BlockEntitySubLevelActor actor,
                                                 ServerSubLevel subLevel,
                                                 RigidBodyHandle rigidBodyHandle,
                                                 double timeStep,
                                                 Operation<Void> original) {
        boolean pushed = false;
        if (GuardSettings.enabled) {
            try {
                // The ship is identified by the sub-level's unique id within its level. If this
                // throws, the physics tick still runs, just without a frame.
                pushed = GuardContext.pushShip(subLevel.getLevel(), subLevel.getUniqueId());
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            original.call(actor, subLevel, rigidBodyHandle, timeStep);
        } finally {
            if (pushed) GuardContext.pop();
        }
    }
}
