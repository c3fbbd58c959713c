/*
 * Builds a flat, immutable record of one server sub-level's state for diagnostic output. capture
 * reads the identity, pose, bounding box and velocities directly. It gathers mass, actor,
 * reaction-wheel, force-group, network-drift, tracking-player and chunk data each inside its own
 * try block, so a probe that throws keeps its default (NaN, 0, false or an empty list) instead of
 * aborting. Topology counts, tickets, body validity, split parent and serialization pointer come
 * from SableFeatureAccess.INSTANCE. Frozen state comes from FrozenSubLevels, keyed by the
 * sub-level UUID.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.compat.SableFeatureAccess;
import dev.renlarel.shtreimel.freeze.FrozenSubLevels;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Captures sub-level diagnostics. The returned snapshot is immutable
 * and safe to format or send across threads.
 */
public final class SubLevelDiagnostics {

    private SubLevelDiagnostics() {}

    /**
     * Sentinels matter when reading fields: NaN for mass, centre of mass or drift means the value
     * could not be read, and -1 for connectedCount or loadingDependencyCount means topology was
     * not requested.
     */
    public record Snapshot(
        ResourceKey<Level> dimension,
        UUID uuid,
        String name,
        int plotX,
        int plotZ,
        double centerX,
        double centerY,
        double centerZ,
        double bbMinX,
        double bbMinY,
        double bbMinZ,
        double bbMaxX,
        double bbMaxY,
        double bbMaxZ,
        double linearSpeed,
        double angularSpeed,
        double mass,
        boolean massValid,
        double centerOfMassX,
        double centerOfMassY,
        double centerOfMassZ,
        boolean bodyValid,
        int loadedChunks,
        int actorCount,
        int reactionWheelCount,
        int forceGroupCount,
        List<String> trackingPlayers,
        double networkDrift,
        UUID splitParent,
        int connectedCount,
        int loadingDependencyCount,
        boolean frozen,
        boolean ticketsSupported,
        List<String> tickets,
        String serializationPointer) {
        /**
         * List.copyOf stores independent unmodifiable lists, so later changes to the caller's
         * lists do not reach the record; it throws NullPointerException on a null list or a null
         * element.
         */
        public Snapshot {
            trackingPlayers = List.copyOf(trackingPlayers);
            tickets = List.copyOf(tickets);
        }

        /**
         * Extents are derived from the stored box corners, for example bbMinX 2.0 and bbMaxX 7.0
         * give sizeX 5.0.
         */
        public double sizeX() { return bbMaxX - bbMinX; }
        public double sizeY() { return bbMaxY - bbMinY; }
        public double sizeZ() { return bbMaxZ - bbMinZ; }
    }

    /**
     * Passing includeTopology false skips the connected and loading-dependency lookups and stores
     * -1 for both; tickets are still fetched either way.
     */
    public static Snapshot capture(ResourceKey<Level> dimension,
                                   ServerSubLevelContainer container,
                                   ServerSubLevel sub,
                                   boolean includeTopology) {
        // Pose and bounding box are read outside any try block, so a failure here propagates to
        // the caller instead of degrading to a default.
        Pose3d pose = sub.logicalPose();
        Vector3d center = pose.position();
        BoundingBox3dc box = sub.boundingBox();

        // Inner catches keep one unsupported/failing probe from hiding the rest of the dump.
        double mass = Double.NaN;
        double comX = Double.NaN;
        double comY = Double.NaN;
        double comZ = Double.NaN;
        // massValid stays false unless a tracker is returned and reports itself valid; mass can be
        // set while the centre of mass stays NaN when getCenterOfMass returns null.
        boolean massValid = false;
        try {
            MassData massData = sub.getMassTracker();
            if (massData != null) {
                mass = massData.getMass();
                massValid = !massData.isInvalid();
                Vector3dc com = massData.getCenterOfMass();
                if (com != null) {
                    comX = com.x();
                    comY = com.y();
                    comZ = com.z();
                }
            }
        } catch (Throwable ignored) {}

        int actorCount = 0;
        // Counted by iterating, so if iteration throws partway the count reached so far is kept.
        try { for (BlockEntitySubLevelActor ignored : sub.getPlot().getBlockEntityActors()) actorCount++; }
        catch (Throwable ignored) {}

        int wheelCount = 0;
        try { wheelCount = sub.getPlot().getBlockEntityReactionWheels().size(); }
        catch (Throwable ignored) {}

        int forceGroupCount = 0;
        try {
            Object2ObjectMap<ForceGroup, QueuedForceGroup> groups = sub.getQueuedForceGroups();
            // A null map is reported as zero groups rather than treated as a failure.
            forceGroupCount = groups == null ? 0 : groups.size();
        } catch (Throwable ignored) {}

        double networkDrift = Double.NaN;
        try {
            // Drift is the straight-line distance between the current logical position and the
            // last networked one; a difference of (3, 4, 0) gives 5.0.
            Vector3d last = sub.lastNetworkedPose().position();
            double dx = center.x() - last.x();
            double dy = center.y() - last.y();
            double dz = center.z() - last.z();
            networkDrift = Math.sqrt(dx * dx + dy * dy + dz * dz);
        } catch (Throwable ignored) {}

        SableFeatureAccess features = SableFeatureAccess.INSTANCE;
        int connectedCount = includeTopology ? features.connectedCount(sub) : -1;
        int loadingDependencyCount = includeTopology ? features.loadingDependencyCount(sub) : -1;
        SableFeatureAccess.TicketView tickets = features.tickets(container, sub);

        ArrayList<String> trackingNames = new ArrayList<>();
        try {
            ServerLevel level = container.getLevel();
            for (UUID id : sub.getTrackingPlayers()) {
                // Players not found in the server's player list are shown by their UUID string
                // instead of a profile name.
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
                trackingNames.add(player == null ? id.toString() : player.getGameProfile().getName());
            }
            // Natural string order sorts names and UUID fallbacks together; if the loop throws
            // first, the names collected so far are kept unsorted.
            trackingNames.sort(Comparator.naturalOrder());
        } catch (Throwable ignored) {}

        int loadedChunks = 0;
        try { loadedChunks = sub.getPlot().getLoadedChunks().size(); }
        catch (Throwable ignored) {}

        // Values read inline here, including the plot position, velocities and the
        // SableFeatureAccess calls, are not guarded, so an exception from any of them escapes
        // capture.
        return new Snapshot(
            dimension,
            sub.getUniqueId(),
            sub.getName(),
            sub.getPlot().plotPos.x,
            sub.getPlot().plotPos.z,
            center.x(), center.y(), center.z(),
            box.minX(), box.minY(), box.minZ(),
            box.maxX(), box.maxY(), box.maxZ(),
            sub.latestLinearVelocity.length(),
            sub.latestAngularVelocity.length(),
            mass, massValid, comX, comY, comZ,
            features.bodyValid(sub),
            loadedChunks,
            actorCount, wheelCount, forceGroupCount,
            List.copyOf(trackingNames),
            networkDrift,
            features.splitParent(sub),
            connectedCount,
            loadingDependencyCount,
            FrozenSubLevels.isFrozen(sub.getUniqueId()),
            tickets.supported(),
            tickets.descriptions(),
            features.serializationPointer(sub)
        );
    }
}
