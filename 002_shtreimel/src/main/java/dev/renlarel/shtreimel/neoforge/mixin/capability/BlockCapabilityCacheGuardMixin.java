package dev.renlarel.shtreimel.neoforge.mixin.capability;

import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Seals the cross-claim cached-capability path: a cached capability is checked every time it is
 * served, and hidden when inventory access at the cached position is not allowed.
 */
@Mixin(value = BlockCapabilityCache.class, remap = false)
public abstract class BlockCapabilityCacheGuardMixin {

    @Shadow public abstract ServerLevel level();

    @Shadow public abstract BlockPos pos();

    /**
     * Running at RETURN checks the cached value every time it is served, so a claim change applies
     * without invalidating the cache. require = 0 lets the game start when the target is absent.
     */
    @Inject(method = "getCapability", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$guardCachedCapability(CallbackInfoReturnable<Object> cir) {
        if (!GuardSettings.enabled || !GuardSettings.crossClaimInventories) return;
        // A null result has nothing to hide, so the claim lookup is skipped.
        if (cir.getReturnValue() == null) return;
        // Returning null makes the caller behave as if the block had no capability.
        if (!ClaimGuard.allowInventory(level(), pos())) {
            cir.setReturnValue(null);
        }
    }
}
