/*
 * Each time Sable's kickEntity runs, this records which sub-level the entity was kicked from,
 * before the method body starts. ShipOriginEntities keeps that origin so the falling-block and
 * projectile wrappers can look it up later with shipOf.
 */
package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.ShipOriginEntities;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntitySubLevelUtil.class, remap = false)
public abstract class EntityKickOriginMixin {
    @Inject(
            method = "kickEntity",
            at = @At("HEAD"),
            require = 0
    )
    private static void shtreimel$recordOrigin(SubLevel subLevel, Entity entity, CallbackInfo ci) {
        // Nothing is recorded when guarding is off or when either argument is null.
        if (!GuardSettings.enabled || subLevel == null || entity == null) return;
        try {
            // Any failure while recording is swallowed. The inject is not cancellable, so the kick
            // itself always proceeds.
            ShipOriginEntities.record(entity, subLevel.getUniqueId());
        } catch (Throwable ignored) {
        }
    }
}
