// Stand-in for Sable's SubLevelData: a sub-level's saved form (its full NBT tag) with the parts read off it.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public final class SubLevelData {
    private final UUID uuid;
    private final BoundingBox3d bounds;
    private final Pose3d pose;
    private final List<UUID> dependencies;
    private final CompoundTag fullTag;

    public SubLevelData(UUID uuid, BoundingBox3d bounds, Pose3d pose, List<UUID> dependencies, CompoundTag fullTag) {
        this.uuid = uuid;
        this.bounds = bounds;
        this.pose = pose;
        this.dependencies = dependencies;
        this.fullTag = fullTag;
    }

    public UUID uuid() {
        return uuid;
    }

    public BoundingBox3d bounds() {
        return bounds;
    }

    public Pose3d pose() {
        return pose;
    }

    public List<UUID> dependencies() {
        return dependencies;
    }

    public CompoundTag fullTag() {
        return fullTag;
    }
}
