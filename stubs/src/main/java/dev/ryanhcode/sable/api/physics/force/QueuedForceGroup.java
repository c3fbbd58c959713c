// Stand-in for Sable's QueuedForceGroup: forces of one group queued on a sub-level for the next physics step.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class QueuedForceGroup {
    private final ForceTotal forceTotal = new ForceTotal();
    private final List<PointForce> recordedPointForces = new ArrayList<>();

    public ForceTotal getForceTotal() {
        return forceTotal;
    }

    public List<PointForce> getRecordedPointForces() {
        return Collections.unmodifiableList(recordedPointForces);
    }

    /** Adds the force to the total and, when {@code record} is set, keeps it as an individual point force. */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc force, Vector3dc centerOfMass, boolean record) {
        forceTotal.applyForce(point, force, centerOfMass);
        if (record) recordedPointForces.add(new PointForce(new Vector3d(point), new Vector3d(force)));
    }

    public record PointForce(Vector3dc point, Vector3dc force) {
    }
}
