// Stand-in for sable-companion's Pose3dc: read-only view of a sub-level pose (plot space -> world space).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    /** The plot-space point that sits at {@link #position()} in the world. */
    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Plot space to world space: position + orientation * ((p - rotationPoint) * scale). */
    default Vector3d transformPosition(Vector3d p) {
        p.sub(rotationPoint()).mul(scale());
        orientation().transform(p);
        return p.add(position());
    }

    /** World space to plot space. */
    default Vector3d transformPositionInverse(Vector3d p) {
        p.sub(position());
        orientation().transformInverse(p);
        Vector3dc s = scale();
        return p.div(s.x(), s.y(), s.z()).add(rotationPoint());
    }

    default Vec3 transformPosition(Vec3 p) {
        Vector3d v = transformPosition(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vec3 transformPositionInverse(Vec3 p) {
        Vector3d v = transformPositionInverse(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
