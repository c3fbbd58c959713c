/*
 * Wraps a projectile's onHit so the hit is handled with the projectile's recorded origin ship, if
 * any, pushed into GuardContext through pushShipEntity. The frame is popped in finally only when
 * the push succeeded, so the context stays balanced even if the hit handling throws.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.ShipOriginEntities;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Projectile.class)
public abstract class ShipLaunchedProjectileGuardMixin {
    @WrapMethod(method = "onHit", require = 0)
    private void shtreimel$frameShipProjectileHit(HitResult hit, Operation<Void> original) {
        boolean pushed = false;
        if (GuardSettings.enabled) {
            try {
                Entity self = (Entity) (Object) this;
                UUID ship = ShipOriginEntities.shipOf(self);
                // When no ship is recorded, there is no frame, and onHit runs as usual.
                pushed = ship != null && GuardContext.pushShipEntity(self.level(), ship);
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            original.call(hit);
        } finally {
            if (pushed) GuardContext.pop();
        }
    }
}
