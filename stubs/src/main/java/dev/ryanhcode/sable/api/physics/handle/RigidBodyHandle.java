// Stand-in for Sable's RigidBodyHandle: a handle on a sub-level's rigid body, valid while the sub-level is loaded.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    @Nullable
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return subLevel == null || subLevel.isRemoved() ? null : new RigidBodyHandle(subLevel);
    }

    public boolean isValid() {
        return !subLevel.isRemoved() && SubLevelContainer.getContainer(subLevel.getLevel()).getSubLevel(subLevel.getUniqueId()) == subLevel;
    }

    /** Adds a world-frame velocity change. */
    public void addLinearVelocity(Vector3dc delta) {
        subLevel.latestLinearVelocity.add(delta);
    }
}
