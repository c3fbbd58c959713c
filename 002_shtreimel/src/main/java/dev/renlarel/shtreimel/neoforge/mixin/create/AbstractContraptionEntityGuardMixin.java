/*
 * Wraps each contraption entity tick in a guard frame when guarding and contraption protection are
 * both enabled and the tick runs on the server. The contraption's principal from CreateGuard is
 * pushed onto GuardContext before the original tick and popped after it.
 */
package dev.renlarel.shtreimel.neoforge.mixin.create;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.neoforge.guard.CreateGuard;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Frames each server-side contraption entity tick with the contraption's principal, so guarded
 * actions during the tick are attributed to it.
 */
@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class AbstractContraptionEntityGuardMixin {

    @WrapMethod(method = "tick", require = 0)
    private void shtreimel$frameContraptionTick(Operation<Void> original) {
        // Records whether a frame was actually pushed, so pop runs only to balance a successful
        // push.
        boolean pushed = false;
        if (GuardSettings.enabled && GuardSettings.contraptionProtection) {
            try {
                AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
                if (!self.level().isClientSide()) {
                    pushed = GuardContext.pushResolved(GuardContext.Kind.CONTRAPTION, self.level(),
                            CreateGuard.principalOf(self));
                }
            } catch (Throwable ignored) {
                // Any failure while resolving or pushing leaves the tick unframed rather than
                // aborting it.
                pushed = false;
            }
        }
        try {
            original.call();
        } finally {
            // Runs even when the tick throws, which keeps the context stack balanced.
            if (pushed) GuardContext.pop();
        }
    }
}
