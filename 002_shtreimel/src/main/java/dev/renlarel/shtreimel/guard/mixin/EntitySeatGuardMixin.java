package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops machines and ships from seating entities the claim guard protects.
 */
@Mixin(Entity.class)
public abstract class EntitySeatGuardMixin {
    /**
     * The vehicle and the force flag are not consulted, so even a forced mount is refused. With
     * require = 0, a missing signature leaves mounting unguarded.
     */
    @Inject(
            method = "startRiding(Lnet/minecraft/world/entity/Entity;Z)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void shtreimel$guardSeat(Entity vehicle, boolean force, CallbackInfoReturnable<Boolean> cir) {
        // Judged at the seated entity's position; returning false reports that it did not mount.
        if (GuardSettings.enabled && !ClaimGuard.allowEntity((Entity) (Object) this, "entity_seat")) {
            cir.setReturnValue(false);
        }
    }
}
