// Stand-in for Sable's SubLevelSerializer: turns a server sub-level into its full NBT tag and loads one back into a
// level. The tag holds "uuid", "plot" (its grid position "plot_x"/"plot_z" and its blocks, relative to the plot),
// "pose" (rotation point relative to the plot), "world_bounds", and "linear_velocity", "angular_velocity",
// "display_name" and "user_data".
package dev.ryanhcode.sable.sublevel.storage.serialization;

import com.mojang.logging.LogUtils;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class SubLevelSerializer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SubLevelSerializer() {
    }

    public static SubLevelData toData(ServerSubLevel subLevel, @NotNull List<UUID> dependencies) {
        LevelPlot plot = subLevel.getPlot();
        int bx = plot.minBlockX(), bz = plot.minBlockZ();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        CompoundTag plotTag = new CompoundTag();
        plotTag.putInt("plot_x", plot.plotPos.x - container.getOrigin().x);
        plotTag.putInt("plot_z", plot.plotPos.z - container.getOrigin().y);
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : plot.getBlocks().entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putInt("x", e.getKey().getX() - bx);
            b.putInt("y", e.getKey().getY());
            b.putInt("z", e.getKey().getZ() - bz);
            b.putString("id", e.getValue().getBlock().getId());
            blocks.add(b);
        }
        plotTag.put("blocks", blocks);
        tag.put("plot", plotTag);
        Pose3d pose = new Pose3d().set(subLevel.logicalPose());
        pose.rotationPoint().sub(bx, 0, bz);
        CompoundTag poseTag = new CompoundTag();
        poseTag.put("position", vec(pose.position()));
        CompoundTag orientation = new CompoundTag();
        orientation.putDouble("x", pose.orientation().x);
        orientation.putDouble("y", pose.orientation().y);
        orientation.putDouble("z", pose.orientation().z);
        orientation.putDouble("w", pose.orientation().w);
        poseTag.put("orientation", orientation);
        poseTag.put("rotation_point", vec(pose.rotationPoint()));
        poseTag.put("scale", vec(pose.scale()));
        tag.put("pose", poseTag);
        BoundingBox3dc bb = subLevel.boundingBox();
        CompoundTag bounds = new CompoundTag();
        bounds.put("min", vec(new Vector3d(bb.minX(), bb.minY(), bb.minZ())));
        bounds.put("max", vec(new Vector3d(bb.maxX(), bb.maxY(), bb.maxZ())));
        tag.put("world_bounds", bounds);
        tag.put("linear_velocity", vec(subLevel.latestLinearVelocity));
        tag.put("angular_velocity", vec(subLevel.latestAngularVelocity));
        if (subLevel.getName() != null) tag.putString("display_name", subLevel.getName());
        if (subLevel.getUserDataTag() != null) tag.put("user_data", subLevel.getUserDataTag().copy());
        BoundingBox3d worldBounds = new BoundingBox3d(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ());
        return new SubLevelData(subLevel.getUniqueId(), worldBounds, pose, dependencies, tag);
    }

    /** Reads the parts of a full tag; null when it is not one. */
    @Nullable
    public static SubLevelData fromData(CompoundTag tag) {
        if (!tag.hasUUID("uuid") || !tag.contains("plot", Tag.TAG_COMPOUND) || !tag.contains("pose", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag poseTag = tag.getCompound("pose");
        CompoundTag orientation = poseTag.getCompound("orientation");
        Pose3d pose = new Pose3d();
        pose.position().set(vec(poseTag, "position"));
        pose.orientation().set(orientation.getDouble("x"), orientation.getDouble("y"), orientation.getDouble("z"),
                orientation.getDouble("w"));
        pose.rotationPoint().set(vec(poseTag, "rotation_point"));
        pose.scale().set(vec(poseTag, "scale"));
        Vector3d min = vec(tag.getCompound("world_bounds"), "min"), max = vec(tag.getCompound("world_bounds"), "max");
        return new SubLevelData(tag.getUUID("uuid"), new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z), pose,
                List.of(), tag);
    }

    /**
     * Makes the sub-level of the data in the level's container, under the tag's UUID in the tag's plot, fills it and
     * tells the container's observers. Null when that fails, which is logged.
     */
    @Nullable
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            LOGGER.error("Cannot load sub-level {}: no sub-level container in {}", data.uuid(), level.dimension().location());
            return null;
        }
        CompoundTag tag = data.fullTag();
        CompoundTag plotTag = tag.getCompound("plot");
        ServerSubLevel sub;
        try {
            sub = (ServerSubLevel) container.allocateSubLevel(data.uuid(), plotTag.getInt("plot_x"),
                    plotTag.getInt("plot_z"), data.pose());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Cannot load sub-level {}: {}", data.uuid(), e.getMessage());
            return null;
        }
        LevelPlot plot = sub.getPlot();
        int bx = plot.minBlockX(), bz = plot.minBlockZ();
        sub.logicalPose().rotationPoint().add(bx, 0, bz);
        ListTag blocks = plotTag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            Block block = Block.byId(b.getString("id"));
            if (block == null) continue;
            plot.setBlockState(new BlockPos(b.getInt("x") + bx, b.getInt("y"), b.getInt("z") + bz), block.defaultBlockState());
        }
        if (tag.contains("display_name")) sub.setName(tag.getString("display_name"));
        sub.latestLinearVelocity.set(vec(tag, "linear_velocity"));
        sub.latestAngularVelocity.set(vec(tag, "angular_velocity"));
        if (tag.contains("user_data")) sub.setUserDataTag(tag.getCompound("user_data").copy());
        container.addSubLevel(sub);
        return sub;
    }

    private static CompoundTag vec(Vector3d v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x);
        t.putDouble("y", v.y);
        t.putDouble("z", v.z);
        return t;
    }

    private static Vector3d vec(CompoundTag tag, String key) {
        CompoundTag t = tag.getCompound(key);
        return new Vector3d(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
    }
}
