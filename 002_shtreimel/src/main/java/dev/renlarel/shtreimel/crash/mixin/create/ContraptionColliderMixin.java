/*
 * Wraps Create's per-contraption entity collision step. When the config switch is on, details of
 * the contraption are handed to ActiveContraptionScope before the collision logic runs. A missing
 * bounding box gives a zero size. The type string is the registry key if it can be read, otherwise
 * the type's class name, otherwise null. Every failure while gathering this data is swallowed, so
 * the wrapped call always proceeds.
 */
package dev.renlarel.shtreimel.crash.mixin.create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionCollider;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.crash.ActiveContraptionScope;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps Create's contraption entity collision pass and records the contraption (dimension, class,
 * id, position, bounding box size and type) as crash context before the original call runs.
 */
@Mixin(value = ContraptionCollider.class, remap = false)
public abstract class ContraptionColliderMixin {

    /**
     * The collider passes one contraption entity per call, and original.call runs the wrapped
     * method with that same argument.
     */
    @WrapMethod(method = "collideEntities")
    private static void shtreimel$traceCollideEntities(
            AbstractContraptionEntity entity,
            Operation<Void> original
    ) {
        try {
            // The switch is checked on every collision pass, so toggling the option applies at
            // once.
            if (Boolean.TRUE.equals(ShtreimelConfig.MIXIN_CREATE_CONTRAPTION_CONTEXT_ENABLED.get())) {
                if (entity != null && entity.level() != null) {
                    Vec3 pos = entity.position();
                    AABB bb = entity.getBoundingBox();
                    // A null box gives a 0x0x0 size rather than skipping the context entry.
                    double w = bb == null ? 0.0 : bb.getXsize();
                    double h = bb == null ? 0.0 : bb.getYsize();
                    double d = bb == null ? 0.0 : bb.getZsize();
                    // Stays null when the contraption or its type cannot be read.
                    String contraptionType = null;
                    try {
                        Contraption contraption = entity.getContraption();
                        if (contraption != null) {
                            ContraptionType type = contraption.getType();
                            // Prefer the registry key; fall back to the class name.
                            try {
                                contraptionType = type.holder.key()
                                        .location()
                                        .toString();
                            } catch (Throwable re) {
                                // Used when reading the registry key throws, for instance when the
                                // type has no bound holder.
                                contraptionType = type.getClass().getSimpleName();
                            }
                        }
                    } catch (Throwable ignored) { } // NOSONAR
                    ActiveContraptionScope.enter(
                            entity.level().dimension().location().toString(),
                            entity.getClass().getName(),
                            entity.getId(),
                            pos.x, pos.y, pos.z,
                            w, h, d,
                            contraptionType
                    );
                }
            }
        } catch (Throwable t) { } // NOSONAR
        // This call sits outside the try, so the collision runs whether or not the context was
        // recorded.
        original.call(entity);
    }
}
