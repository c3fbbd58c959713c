// Stand-in for Sable's SubLevelPhysicsSystem: steps a level's ships once per physics tick (actors, queued forces,
// velocities, poses, bounds) and offers the pipeline that sets their velocities and poses.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportType;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevelPhysicsSystem {
    /** The system whose step is running right now, else null. */
    @Nullable
    public static SubLevelPhysicsSystem currentlySteppingSystem;

    private final ServerLevel level;
    private final PhysicsConfigData config = new PhysicsConfigData();
    private final PhysicsPipeline pipeline = new Pipeline();
    private final Map<UUID, Long> lastPunch = new HashMap<>();
    private boolean paused;
    private double partialPhysicsTick;

    /** Made by the container of the level ({@link ServerSubLevelContainer#physicsSystem()}). */
    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    @Nullable
    public static SubLevelPhysicsSystem getCurrentlySteppingSystem() {
        return currentlySteppingSystem;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PhysicsConfigData getConfig() {
        return config;
    }

    public boolean getPaused() {
        return paused;
    }

    public double getPartialPhysicsTick() {
        return partialPhysicsTick;
    }

    /** Seconds simulated by one call of {@link #tick}. */
    public double getTimeStep() {
        return config.tickSeconds;
    }

    /**
     * One physics tick: actors tick, then each sub-level's queued forces change its velocities (force / mass * dt),
     * its pose moves by them, its bounds follow, and its queue is cleared. A failure becomes a crash report.
     */
    public void tick(SubLevelContainer container) {
        if (paused) return;
        SubLevelPhysicsSystem previous = currentlySteppingSystem;
        currentlySteppingSystem = this;
        ServerSubLevel current = null;
        try {
            List<ServerSubLevel> subLevels = new ArrayList<>();
            for (SubLevel s : container.getAllSubLevels()) {
                if (s instanceof ServerSubLevel server && !server.isRemoved()) subLevels.add(server);
            }
            for (ServerSubLevel sub : subLevels) {
                current = sub;
                List<BlockEntitySubLevelActor> actors = new ArrayList<>();
                sub.getPlot().getBlockEntityActors().forEach(actors::add);
                for (BlockEntitySubLevelActor actor : actors) actor.sable$tick(sub);
            }
            int substeps = Math.max(1, config.substepsPerTick);
            double dt = config.tickSeconds / substeps;
            for (int step = 0; step < substeps; step++) {
                partialPhysicsTick = step / (double) substeps;
                for (ServerSubLevel sub : subLevels) {
                    if (sub.isRemoved()) continue;
                    current = sub;
                    RigidBodyHandle handle = RigidBodyHandle.of(sub);
                    sub.prePhysicsTick(this, handle, dt);
                    applyForces(sub, dt);
                    integrate(sub, dt);
                    updatePose(sub);
                }
            }
            for (ServerSubLevel sub : subLevels) sub.clearQueuedForces();
            partialPhysicsTick = 0;
        } catch (Throwable t) {
            CrashReport report = CrashReport.forThrowable(t, "Ticking Sable physics");
            CrashReportCategory category = report.addCategory("Sable physics system");
            category.setDetail("Level", String.valueOf(level.dimension().location()));
            category.setDetail("Sub-level", String.valueOf(current));
            throw new IllegalStateException(report.getFriendlyReport(ReportType.CRASH), t);
        } finally {
            currentlySteppingSystem = previous;
        }
    }

    /** Velocity change from the queued forces and torques (local frame, turned to world by the orientation). */
    private void applyForces(ServerSubLevel sub, double dt) {
        if (sub.getQueuedForceGroups() == null || sub.getQueuedForceGroups().isEmpty()) return;
        double mass = sub.getMassTracker().getMass();
        if (!(mass > 0)) return;
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        for (QueuedForceGroup group : sub.getQueuedForceGroups().values()) {
            force.add(group.getForceTotal().getLocalForce());
            torque.add(group.getForceTotal().getLocalTorque());
        }
        Quaterniondc q = sub.logicalPose().orientation();
        sub.latestLinearVelocity.add(q.transform(force).mul(dt / mass));
        sub.latestAngularVelocity.add(q.transform(torque).mul(dt / mass));
    }

    /** Moves the pose by the linear velocity and turns it by the (world-frame) angular velocity. */
    private void integrate(ServerSubLevel sub, double dt) {
        Pose3d pose = sub.logicalPose();
        pose.position().fma(dt, sub.latestLinearVelocity);
        Vector3d w = sub.latestAngularVelocity;
        if (w.lengthSquared() > 0) {
            pose.orientation().premul(new Quaterniond().integrate(dt, w.x, w.y, w.z)).normalize();
        }
    }

    /** Settles the pose after a step: a broken pose is recovered; bounds and the networked pose follow. */
    public void updatePose(ServerSubLevel sub) {
        if (!sub.logicalPose().isFinite() && !recoverSubLevel(sub)) {
            throw new IllegalStateException("Could not recover sub-level " + sub.getUniqueId() + " from pose " + sub.logicalPose());
        }
        sub.updateBoundingBox();
        sub.lastNetworkedPose().set(sub.logicalPose());
    }

    /** Puts a sub-level with a broken (non-finite) pose back at its last networked pose, at rest. */
    public boolean recoverSubLevel(ServerSubLevel sub) {
        Pose3d last = sub.lastNetworkedPose();
        if (!last.isFinite()) return false;
        sub.logicalPose().set(last);
        sub.latestLinearVelocity.zero();
        sub.latestAngularVelocity.zero();
        sub.clearQueuedForces();
        return true;
    }

    /** Whether the player may punch now; a punch starts a cooldown of {@code cooldownTicks} game ticks. */
    public boolean tryPunch(UUID playerId, int cooldownTicks) {
        long now = level.getGameTime();
        Long last = lastPunch.get(playerId);
        if (last != null && now - last < cooldownTicks) return false;
        lastPunch.put(playerId, now);
        return true;
    }

    private static ServerSubLevel body(PhysicsPipelineBody body) {
        if (body instanceof ServerSubLevel sub) return sub;
        throw new IllegalArgumentException("Not a sub-level: " + body);
    }

    private final class Pipeline implements PhysicsPipeline {
        @Override
        public void resetVelocity(PhysicsPipelineBody body) {
            ServerSubLevel sub = body(body);
            sub.latestLinearVelocity.zero();
            sub.latestAngularVelocity.zero();
        }

        @Override
        public void addLinearAndAngularVelocity(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular) {
            ServerSubLevel sub = body(body);
            sub.latestLinearVelocity.add(linear);
            sub.latestAngularVelocity.add(angular);
        }

        @Override
        public void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation) {
            ServerSubLevel sub = body(body);
            sub.logicalPose().position().set(position);
            sub.logicalPose().orientation().set(orientation);
            updatePose(sub);
        }

        /** Bodies here never sleep: each step moves every sub-level. */
        @Override
        public void wakeUp(PhysicsPipelineBody body) {
        }
    }
}
