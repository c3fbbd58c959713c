// Stand-in for Sable's ForceTotal: summed force and torque of a force group, in the body's local frame.
package dev.ryanhcode.sable.api.physics.force;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ForceTotal {
    private final Vector3d localForce = new Vector3d();
    private final Vector3d localTorque = new Vector3d();

    public Vector3d getLocalForce() {
        return localForce;
    }

    public Vector3d getLocalTorque() {
        return localTorque;
    }

    /** Adds a force applied at {@code point}; the torque is taken about {@code centerOfMass}. */
    public void applyForce(Vector3dc point, Vector3dc force, Vector3dc centerOfMass) {
        localForce.add(force);
        localTorque.add(new Vector3d(point).sub(centerOfMass).cross(force));
    }
}
