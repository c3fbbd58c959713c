package dev.renlarel.shtreimel.freeze;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A pinned pose for a frozen sub-level. */
public final class FrozenState {

    /**
     * Fields are public and the vectors mutable; FrozenSubLevels.onContainerReady updates them in
     * place.
     */
    public final ResourceKey<Level> dim;
    /**
     * The constructor keeps the caller's vectors, so the caller and this state share them.
     */
    public final Vector3d position;
    public final Quaterniond orientation;

    public FrozenState(ResourceKey<Level> dim, Vector3d position, Quaterniond orientation) {
        this.dim = dim;
        this.position = position;
        this.orientation = orientation;
    }
}
