package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.freeze.FrozenSubLevels;
import dev.renlarel.shtreimel.guard.ShipOwnership;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A sub-level split off another one takes its parent's freeze state and ownership.
 */
@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class ServerSubLevelSplitMixin {
    /** Runs when the child learns its parent, which is how a split child is marked. */
    @Inject(method = "setSplitFromSubLevel", at = @At("TAIL"), require = 0)
    private void shtreimel$inheritFrozenState(@Nullable UUID parentId, CallbackInfo ci) {
        try {
            ServerSubLevel child = (ServerSubLevel) (Object) this;
            // A parent no longer loaded has nothing to pass on.
            if (parentId != null && child.getContainer().getSubLevel(parentId) instanceof ServerSubLevel parent) {
                FrozenSubLevels.onSplit(parent, child);
                ShipOwnership.inherit(child, parent);
            }
        } catch (Throwable ignored) {
            // Inheritance must never break the split itself.
        }
    }
}
