package dev.renlarel.shtreimel.fabric.mixin;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.crash.CrashHeader;

import java.util.List;

import net.minecraft.class_128;
import net.minecraft.class_9813;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the Shtreimel snapshot to every crash report on Fabric. {@code require = 0}
 * — a missing target skips the append rather than breaking loading.
 */
@Mixin(class_128.class)
public abstract class CrashReportMixin {

    @Inject(method = "method_60920", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$appendSnapshot(class_9813 reportType, CallbackInfoReturnable<String> cir) {
        shtreimel$append(cir);
    }

    @Inject(method = "method_60921", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$appendSnapshotWithExtraInfo(class_9813 reportType,
                                                       List<String> extraInfo,
                                                       CallbackInfoReturnable<String> cir) {
        shtreimel$append(cir);
    }

    @Unique
    private void shtreimel$append(CallbackInfoReturnable<String> cir) {
        try {
            String original = cir.getReturnValue();
            if (original == null || original.contains("-- Shtreimel snapshot --")) return;
            if (ShtreimelConfig.SPEC.isLoaded()
                    && Boolean.FALSE.equals(
                    ShtreimelConfig.CRASH_HEADER_ENABLED.get())) return;
            Shtreimel mod = Shtreimel.instance();
            cir.setReturnValue(original
                    + CrashHeader.render(mod.registry(), mod.sliceTimer()));
        } catch (Throwable ignored) {
            // Crash path — must never itself throw.
        }
    }
}
