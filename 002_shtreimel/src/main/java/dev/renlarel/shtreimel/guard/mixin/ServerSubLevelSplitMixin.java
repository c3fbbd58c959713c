package dev.renlarel.shtreimel.guard.mixin;

import dev.renlarel.shtreimel.freeze.FrozenSubLevels;
import dev.renlarel.shtreimel.guard.ShipOwnership;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A sub-level split off another one takes its parent's freeze state and ownership.
 */
@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class ServerSubLevelSplitMixin {
    /** Runs when the child learns the sub-level it was split from, which is how a split child is marked. */
    @Inject(method = "setSplitFrom", at = @At("TAIL"), require = 0)
    private void shtreimel$inheritFrozenState(ServerSubLevel parent, Pose3d originalPose, CallbackInfo ci) {
        // Runs at TAIL, after the parent link is set. Both calls share one try, so an exception
        // from onSplit also skips ownership inheritance.
        try {
            ServerSubLevel child = (ServerSubLevel) (Object) this;
            // Freezing the child can fail when the cap is reached; the false result is ignored
            // here.
            FrozenSubLevels.onSplit(parent, child);
            ShipOwnership.inherit(child, parent);
        } catch (Throwable ignored) {
            // Inheritance must never break the split itself.
        }
    }
}
