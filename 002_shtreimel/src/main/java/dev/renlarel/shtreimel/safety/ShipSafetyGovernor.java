package dev.renlarel.shtreimel.safety;

import com.mojang.logging.LogUtils;

import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Holds every ship of a physics system under the configured speed limits and inside its level's
 * world border, before each physics substep. Independent of the claim guard's master switch.
 */
public final class ShipSafetyGovernor {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ship id -> wall-clock millis of its last reported correction. */
    private static final Map<UUID, Long> lastReported = new ConcurrentHashMap<>();

    private ShipSafetyGovernor() {}

    public static void onPrePhysicsTick(SubLevelPhysicsSystem physicsSystem) {
        boolean speed = GuardSettings.speedEnabled;
        boolean border = GuardSettings.borderEnabled;
        if (!speed && !border) return;
        ServerLevel level = physicsSystem.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        ResourceKey<Level> dim = level.dimension();
        for (SubLevel raw : container.getAllSubLevels()) {
            if (!(raw instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            try {
                if (speed) limitSpeed(pipeline, ship, dim);
                if (border) keepInsideBorder(pipeline, ship, level.getWorldBorder(), dim);
            } catch (Throwable t) {
                // A failure for one ship is logged at debug and does not stop the others.
                LOGGER.debug("safety governor failed for {}: {}", ship.getUniqueId(), t.toString());
            }
        }
    }

    /** Scales each velocity over its limit down to the limit, keeping its direction. */
    private static void limitSpeed(PhysicsPipeline pipeline, ServerSubLevel ship, ResourceKey<Level> dim) {
        double maxLinear = GuardSettings.maxLinearSpeed;
        double maxAngular = GuardSettings.maxAngularSpeed;
        double linear = ship.latestLinearVelocity.length();
        double angular = ship.latestAngularVelocity.length();
        if (linear <= maxLinear && angular <= maxAngular) return;
        Vector3d newLinear = new Vector3d(ship.latestLinearVelocity);
        Vector3d newAngular = new Vector3d(ship.latestAngularVelocity);
        if (linear > maxLinear) newLinear.mul(maxLinear / linear);
        if (angular > maxAngular) newAngular.mul(maxAngular / angular);
        pipeline.resetVelocity(ship);
        pipeline.addLinearAndAngularVelocity(ship, newLinear, newAngular);
        report("speed", ship, dim, String.format(Locale.ROOT,
                "linear %.1f -> %.1f b/s, angular %.2f -> %.2f rad/s",
                linear, newLinear.length(), angular, newAngular.length()));
    }

    /** Moves a ship whose bounds reach closer than the margin to the border back to the margin. */
    private static void keepInsideBorder(PhysicsPipeline pipeline, ServerSubLevel ship, WorldBorder border,
                                         ResourceKey<Level> dim) {
        double margin = GuardSettings.borderMargin;
        BoundingBox3dc box = ship.boundingBox();
        double dx = shift(box.minX(), box.maxX(), border.getMinX() + margin, border.getMaxX() - margin);
        double dz = shift(box.minZ(), box.maxZ(), border.getMinZ() + margin, border.getMaxZ() - margin);
        if (dx == 0 && dz == 0) return;
        Vector3d target = new Vector3d(ship.logicalPose().position()).add(dx, 0, dz);
        pipeline.teleport(ship, target, ship.logicalPose().orientation());
        report("border", ship, dim, String.format(Locale.ROOT,
                "moved %.1f, %.1f to stay %.1f blocks inside the world border", dx, dz, margin));
    }

    /** The shift that brings [min, max] inside [low, high]; the low side wins if it cannot fit. */
    private static double shift(double min, double max, double low, double high) {
        if (min < low) return low - min;
        if (max > high) return high - max;
        return 0;
    }

    /** Reports a correction at most once per ship per {@link GuardSettings#safetyLogCooldownSeconds}. */
    private static void report(String kind, ServerSubLevel ship, ResourceKey<Level> dim, String detail) {
        UUID id = ship.getUniqueId();
        long now = System.currentTimeMillis();
        long cooldownMs = Math.max(0, GuardSettings.safetyLogCooldownSeconds) * 1000L;
        Long last = lastReported.get(id);
        if (last != null && now - last < cooldownMs) return;
        lastReported.put(id, now);
        GuardAudit.governor(kind, id, dim, detail);
    }

    /** Forgets the per-ship report cooldowns. */
    public static void clear() {
        lastReported.clear();
    }
}
