/*
 * Appends the Shtreimel snapshot to the text returned by CrashReport.getFriendlyReport, hooking
 * both overloads at their return and sending each through one shared helper. The helper honours
 * the crash-header config switch, skips strings that already carry the snapshot marker, and
 * swallows every error so building the report never fails because of it.
 */
package dev.renlarel.shtreimel.fabric.mixin;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.crash.CrashHeader;

import java.util.List;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the Shtreimel snapshot to every crash report on Fabric. {@code require = 0}
 * — a missing target skips the append rather than breaking loading.
 */
@Mixin(CrashReport.class)
public abstract class CrashReportMixin {

    @Inject(method = "getFriendlyReport(Lnet/minecraft/ReportType;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$appendSnapshot(ReportType reportType, CallbackInfoReturnable<String> cir) {
        shtreimel$append(cir);
    }

    /**
     * If one overload calls the other, both injections run on the same text; the marker check in
     * the helper stops the snapshot being added twice.
     */
    @Inject(method = "getFriendlyReport(Lnet/minecraft/ReportType;Ljava/util/List;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true, require = 0)
    private void shtreimel$appendSnapshotWithExtraInfo(ReportType reportType,
                                                       List<String> extraInfo,
                                                       CallbackInfoReturnable<String> cir) {
        shtreimel$append(cir);
    }

    @Unique
    private void shtreimel$append(CallbackInfoReturnable<String> cir) {
        try {
            String original = cir.getReturnValue();
            // A null result has nothing to append to; a string that already contains the marker is
            // returned unchanged.
            if (original == null || original.contains("-- Shtreimel snapshot --")) return;
            // Only an explicit false in a loaded config disables the snapshot; before the config
            // loads it is appended by default, and Boolean.FALSE.equals tolerates a null value.
            if (ShtreimelConfig.SPEC.isLoaded()
                    && Boolean.FALSE.equals(
                    ShtreimelConfig.CRASH_HEADER_ENABLED.get())) return;
            // Any failure from here on, such as an unavailable core instance, is caught below and
            // leaves the original report text.
            Shtreimel mod = Shtreimel.instance();
            cir.setReturnValue(original
                    + CrashHeader.render(mod.registry(), mod.sliceTimer()));
        } catch (Throwable ignored) {
            // Crash path — must never itself throw.
        }
    }
}
