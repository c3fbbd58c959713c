/*
 * Wraps each tick of a falling block entity so that the tick runs with its ship pushed into
 * GuardContext and popped again afterwards. This happens only when ShipOriginEntities has recorded
 * a ship for the entity.
 */
package dev.renlarel.shtreimel.guard.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.ShipOriginEntities;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(FallingBlockEntity.class)
public abstract class ShipLaunchedEntityGuardMixin {
    @WrapMethod(method = "tick", require = 0)
    private void shtreimel$frameShipFallingBlock(Operation<Void> original) {
        boolean pushed = false;
        if (GuardSettings.enabled) {
            try {
                Entity self = (Entity) (Object) this;
                UUID ship = ShipOriginEntities.shipOf(self);
                // Entities with no recorded ship get no frame. A throw while looking up or pushing
                // also leaves the tick unframed, and the tick still runs.
                pushed = ship != null && GuardContext.pushShipEntity(self.level(), ship);
            } catch (Throwable ignored) {
                pushed = false;
            }
        }
        try {
            original.call();
        } finally {
            if (pushed) GuardContext.pop();
        }
    }
}
