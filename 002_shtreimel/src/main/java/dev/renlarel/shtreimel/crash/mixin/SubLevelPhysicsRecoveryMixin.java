package dev.renlarel.shtreimel.crash.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Observational mixin on {@link SubLevelPhysicsSystem#recoverSubLevel}.
 *
 * <p>Logs the pre-recovery state (uuid, name, position, bb) and the outcome of each
 * recovery. A throwable from the recovery is logged and rethrown unchanged.
 *
 * <p>Controlled by {@link ShtreimelConfig#MIXIN_NAN_RECOVERY_AUDIT_ENABLED}.
 */
@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class SubLevelPhysicsRecoveryMixin {

    /**
     * The logger is named separately, so recovery audit lines can be filtered or leveled on their
     * own.
     */
    @Unique
    private static final Logger shtreimel$RECOVERY_LOG = LoggerFactory.getLogger("shtreimel.recovery");

    /**
     * Wraps the {@code recoverSubLevel} call inside {@code SubLevelPhysicsSystem.updatePose}.
     * The operation is invoked as Sable intended; the only added behaviour is pre/post
     * logging around the call. {@code require = 0} lets the mixin apply even if the
     * anchor is not found.
     */
    @WrapOperation(
            method = "updatePose",
            at = @At(value = "INVOKE",
                target = "Ldev/ryanhcode/sable/sublevel/system/SubLevelPhysicsSystem;recoverSubLevel(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)Z"),
            require = 0
    )
    private boolean shtreimel$auditRecovery(SubLevelPhysicsSystem self,
                                            ServerSubLevel subLevel,
                                            Operation<Boolean> original) {
        // Config-gated; if the config cannot be read, run the recovery unaudited.
        boolean audit;
        try {
            // Only an explicit TRUE enables auditing; a null value counts as disabled.
            audit = Boolean.TRUE.equals(ShtreimelConfig.MIXIN_NAN_RECOVERY_AUDIT_ENABLED.get());
        } catch (Throwable t) {
            // A config read failure falls through to the plain call. Only the read is guarded, so
            // a throw from the recovery itself is never retried and the recovery runs exactly once.
            audit = false;
        }
        if (!audit) {
            return original.call(self, subLevel);
        }

        // Pre-recovery description for the log lines.
        String pre = "?";
        try {
            var pose = subLevel.logicalPose();
            Vector3d p = pose.position();
            var bb = subLevel.boundingBox();
            // The pose and bounds are captured before recovery runs, so the log shows the state
            // that triggered it rather than the corrected one.
            pre = String.format(java.util.Locale.ROOT,
                "uuid=%s name=%s pre-pos=(%.2f,%.2f,%.2f) pre-bb=(%.2f,%.2f,%.2f..%.2f,%.2f,%.2f)",
                subLevel.getUniqueId(),
                subLevel.getName() == null ? "<unnamed>" : "\"" + subLevel.getName() + "\"",
                p.x, p.y, p.z,
                bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ());
        } catch (Throwable ignored) {
            // Probing failed; pre stays "?". Recovery still runs.
        }

        boolean result;
        try {
            // The call is made exactly once on this path; the result is logged only after it
            // returns.
            result = original.call(self, subLevel);
        } catch (Throwable t) {
            // Log for attribution, then rethrow unchanged.
            shtreimel$RECOVERY_LOG.warn("recovery threw: {} -> {}", pre, t.toString());
            // Rethrowing the same throwable keeps Sable's own handling and stack trace intact.
            throw t;
        }
        shtreimel$RECOVERY_LOG.info("recovery {} {}",
            result ? "OK" : "FAILED", pre);
        return result;
    }
}
