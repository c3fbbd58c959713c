package dev.renlarel.shtreimel.freeze;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A pinned pose for a frozen sub-level. */
public final class FrozenPose {

    /**
     * Fields are public and the vectors mutable; FreezeManager.syncPoses updates them in place.
     */
    public final ResourceKey<Level> dimension;
    public final Vector3d position;
    public final Quaterniond orientation;

    public FrozenPose(ResourceKey<Level> dimension, Vector3d position, Quaterniond orientation) {
        this.dimension = dimension;
        this.position = position;
        this.orientation = orientation;
    }
}
