package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Guards the <b>Honey Glue spawn</b> packet ({@code HoneyGlueSpawnPacket}). Only the
 * {@code addFreshEntity} call inside {@code handle} is wrapped: if the player may not use the area
 * of the new glue entity, it is not added to the level.
 */
@Mixin(targets = "dev.simulated_team.simulated.network.packets.honey_glue.HoneyGlueSpawnPacket", remap = false)
public abstract class HoneyGlueSpawnPacketGuardMixin {
    /**
     * Wraps only the addFreshEntity call, so the packet's other work still runs and only the spawn
     * itself is refused.
     */
    @WrapOperation(method = "handle",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 0)
    private boolean shtreimel$guardGlueSpawn(ServerLevel level, Entity glue, Operation<Boolean> original,
                                             @Local ServerPlayer player) {
        // A missing player or entity skips the check and the entity is added as usual.
        if (GuardSettings.enabled && GuardSettings.toolsEnabled && player != null && glue != null) {
            try {
                if (!PlayerGuard.mayUseArea(player, level, glue.getBoundingBox(), "honey_glue")) {
                    // A false result matches what addFreshEntity returns when an entity is not
                    // added.
                    return false; // refused: the entity is not spawned
                }
            } catch (Throwable ignored) {
                // Never let the guard crash spawning under a changed signature.
            }
        }
        // Also reached when the check throws, so a failing guard never blocks spawning.
        return original.call(level, glue);
    }
}
