package dev.renlarel.shtreimel.crash.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.crash.PhysicsCrashEnricher;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.CrashReportCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Enriches the crash-report category that Sable's physics tick adds, via
 * {@link PhysicsCrashEnricher}.
 *
 * <p><b>Fail-safe:</b> the body is wrapped in {@code try/catch Throwable} and the
 * category is always returned unchanged, so enrichment never stops the crash report.
 *
 * <p>Controlled by {@link ShtreimelConfig#CRASH_MIXIN_ENABLED}.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class SubLevelPhysicsSystemMixin {

    /**
     * Wraps the first {@code addCategory} call inside {@code SubLevelPhysicsSystem.tick}
     * and fills the returned {@link CrashReportCategory} in place. {@code require = 0}
     * lets the mixin apply even if the anchor is not found.
     */
    @ModifyExpressionValue(
            method = "tick",
            at = @At(value = "INVOKE",
                target = "Lnet/minecraft/CrashReport;addCategory(Ljava/lang/String;)Lnet/minecraft/CrashReportCategory;",
                ordinal = 0),
            require = 0
    )
    private CrashReportCategory shtreimel$enrichPhysicsCategory(CrashReportCategory category) {
        // The enabled check sits inside the try, so a config read failure is swallowed as well.
        try {
            if (!Boolean.TRUE.equals(ShtreimelConfig.CRASH_MIXIN_ENABLED.get())) return category;
            // The category is mutated in place; returning the same instance keeps the caller's
            // reference valid.
            PhysicsCrashEnricher.enrich(category, (SubLevelPhysicsSystem) (Object) this);
        } catch (Throwable ignored) {
            // Never let enrichment break the crash pipeline.
        }
        // Reached on every path, including disabled and failed, so the caller always gets its
        // original category back.
        return category;
    }
}
