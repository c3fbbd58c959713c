// Stand-in for Sable's PhysicsPipeline: the body operations of a physics system (velocities, teleport, sleep).
package dev.ryanhcode.sable.api.physics;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface PhysicsPipeline {
    void resetVelocity(PhysicsPipelineBody body);

    /** Adds to the body's world-frame velocities. */
    void addLinearAndAngularVelocity(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular);

    /** Places the body so its pose has this position and orientation. */
    void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation);

    void wakeUp(PhysicsPipelineBody body);
}
