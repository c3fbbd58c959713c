// Stand-in for Sable's MassData: mass and centre of mass (plot space) of a body.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    Vector3dc getCenterOfMass();

    default boolean isInvalid() {
        double m = getMass();
        return !(m > 0) || Double.isInfinite(m) || !getCenterOfMass().isFinite();
    }
}
