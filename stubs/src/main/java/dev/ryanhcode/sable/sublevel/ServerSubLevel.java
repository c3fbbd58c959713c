// Stand-in for Sable's ServerSubLevel: a server ship with velocities, queued forces, mass, tracking players and user data.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.ReactionWheelManager;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    /** Mass of one block of a ship. */
    public static final double MASS_PER_BLOCK = 1.0;

    private final ServerLevelPlot plot;
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final Pose3d lastNetworkedPose = new Pose3d();
    private final Object2ObjectMap<ForceGroup, QueuedForceGroup> queuedForceGroups = new Object2ObjectOpenHashMap<>();
    private boolean trackIndividualQueuedForces;
    private final Set<UUID> trackingPlayers = new LinkedHashSet<>();
    private final Set<UUID> connected = new LinkedHashSet<>();
    private final ReactionWheelManager reactionWheelManager = new ReactionWheelManager(this);
    private final MassData massTracker = new BlockMassData();
    @Nullable private CompoundTag userDataTag;
    @Nullable private UUID splitFromSubLevel;
    @Nullable private GlobalSavedSubLevelPointer lastSerializationPointer;

    /** Made by the container ({@link ServerSubLevelContainer#allocateSubLevel}), which reserves the plot. */
    public ServerSubLevel(ServerSubLevelContainer container, UUID id, ChunkPos plotPos) {
        super(container.getLevel(), id);
        this.plot = new ServerLevelPlot(this, plotPos);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return plot;
    }

    public Pose3d lastNetworkedPose() {
        return lastNetworkedPose;
    }

    public MassData getMassTracker() {
        return massTracker;
    }

    public ReactionWheelManager getReactionWheelManager() {
        return reactionWheelManager;
    }

    @Nullable
    public Object2ObjectMap<ForceGroup, QueuedForceGroup> getQueuedForceGroups() {
        return queuedForceGroups;
    }

    /** Queues a force (plot/local frame) at a plot-space point for the next physics step. */
    public void queueForce(ForceGroup group, Vector3dc point, Vector3dc force) {
        queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup())
                .applyAndRecordPointForce(point, force, massTracker.getCenterOfMass(), trackIndividualQueuedForces);
    }

    /** Queues a world-frame force at the centre of mass (turned into the local frame by the orientation). */
    public void queueWorldForce(ForceGroup group, Vector3dc worldForce) {
        Vector3d local = logicalPose.orientation().transformInverse(new Vector3d(worldForce));
        queueForce(group, massTracker.getCenterOfMass(), local);
    }

    public void clearQueuedForces() {
        queuedForceGroups.clear();
    }

    public void enableIndividualQueuedForcesTracking(boolean enabled) {
        this.trackIndividualQueuedForces = enabled;
    }

    public Collection<UUID> getTrackingPlayers() {
        return Collections.unmodifiableSet(trackingPlayers);
    }

    public void setTrackingPlayers(Collection<UUID> players) {
        trackingPlayers.clear();
        trackingPlayers.addAll(players);
    }

    /** Sub-levels joined to this one (both ways), as constraints join ships. */
    public Set<UUID> getConnectedSubLevels() {
        return Collections.unmodifiableSet(connected);
    }

    @Nullable
    public UUID getSplitFromSubLevel() {
        return splitFromSubLevel;
    }

    /** Marks this sub-level as split off the one that contained it, which had the given pose. */
    public void setSplitFrom(ServerSubLevel containingSubLevel, Pose3d originalPose) {
        this.splitFromSubLevel = containingSubLevel.getUniqueId();
    }

    @Nullable
    public GlobalSavedSubLevelPointer getLastSerializationPointer() {
        return lastSerializationPointer;
    }

    public void setLastSerializationPointer(@Nullable GlobalSavedSubLevelPointer pointer) {
        this.lastSerializationPointer = pointer;
    }

    @Nullable
    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(@Nullable CompoundTag tag) {
        this.userDataTag = tag;
    }

    /** Runs the physics tick of every block entity actor on board. */
    public void prePhysicsTick(SubLevelPhysicsSystem system, RigidBodyHandle handle, double timeStep) {
        for (BlockEntitySubLevelActor actor : toList(plot.getBlockEntityActors())) {
            actor.sable$physicsTick(this, handle, timeStep);
        }
    }

    private static <T> Collection<T> toList(Iterable<T> it) {
        ArrayList<T> list = new ArrayList<>();
        it.forEach(list::add);
        return list;
    }

    /** Mass from the plot's blocks; centre of mass is the mean of block centres in plot space. */
    private final class BlockMassData implements MassData {
        @Override
        public double getMass() {
            return plot.getBlockCount() * MASS_PER_BLOCK;
        }

        @Override
        public Vector3dc getCenterOfMass() {
            Vector3d com = new Vector3d();
            int n = 0;
            for (BlockPos p : plot.getBlocks().keySet()) {
                com.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                n++;
            }
            return n == 0 ? new Vector3d(logicalPose.rotationPoint()) : com.div(n);
        }
    }
}
