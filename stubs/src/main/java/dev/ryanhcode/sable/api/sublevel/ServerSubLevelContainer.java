// Stand-in for Sable's ServerSubLevelContainer: a ServerLevel's ships in plots, with observers, tickets, a physics
// system, and saving/loading of all ships to <world>/sable/<namespace>_<path>.dat.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;
import org.joml.Vector3d;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();
    /** Every plot in use (including sub-levels being built), by absolute plot coordinates. */
    private final Map<Long, ServerSubLevel> plots = new HashMap<>();
    private final Map<UUID, SubLevelTicketInfo> tickets = new LinkedHashMap<>();
    private final SubLevelPhysicsSystem physicsSystem;

    /** Creates the level's container and its physics system, and registers it for {@link #getContainer}. */
    public ServerSubLevelContainer(ServerLevel level) {
        super(level, new Vector2i(DEFAULT_ORIGIN, DEFAULT_ORIGIN));
        this.physicsSystem = new SubLevelPhysicsSystem(level, this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @NotNull
    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    private static long key(int plotX, int plotZ) {
        return ChunkPos.asLong(plotX, plotZ);
    }

    /** Reserves a free plot and makes a sub-level in it; it joins the container with {@link #addSubLevel}. */
    public ServerSubLevel createSubLevel(@Nullable UUID id) {
        for (int i = 0; i < GRID_SIZE * GRID_SIZE; i++) {
            ServerSubLevel sub = createSubLevel(id, i % GRID_SIZE, i / GRID_SIZE);
            if (sub != null) return sub;
        }
        throw new IllegalStateException("The plot grid of " + getLevel() + " is full");
    }

    /** Makes a sub-level in the plot at these grid coordinates (relative to the origin), or null if taken. */
    @Nullable
    public ServerSubLevel createSubLevel(@Nullable UUID id, int plotX, int plotZ) {
        if (plotX < 0 || plotZ < 0 || plotX >= GRID_SIZE || plotZ >= GRID_SIZE) return null;
        int ax = getOrigin().x + plotX, az = getOrigin().y + plotZ;
        if (plots.containsKey(key(ax, az))) return null;
        UUID uuid = id != null ? id : UUID.randomUUID();
        if (subLevels.containsKey(uuid)) throw new IllegalArgumentException("Sub-level " + uuid + " already exists");
        ServerSubLevel sub = new ServerSubLevel(this, uuid, new ChunkPos(ax, az));
        plots.put(key(ax, az), sub);
        return sub;
    }

    /** Adds a built sub-level: bounds and networked pose follow its pose, then the observers are told. */
    public void addSubLevel(ServerSubLevel sub) {
        if (sub.getContainer() != this || plots.get(key(sub.getPlot().plotPos.x, sub.getPlot().plotPos.z)) != sub) {
            throw new IllegalArgumentException(sub + " was not made by this container");
        }
        sub.updateBoundingBox();
        sub.lastNetworkedPose().set(sub.logicalPose());
        subLevels.put(sub.getUniqueId(), sub);
        for (SubLevelObserver observer : observers) observer.onSubLevelAdded(sub);
    }

    @Override
    @Nullable
    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    @Override
    @Nullable
    public LevelPlot getPlot(int chunkX, int chunkZ) {
        ServerSubLevel sub = plots.get(key(chunkX >> LevelPlot.LOG_SIZE, chunkZ >> LevelPlot.LOG_SIZE));
        return sub == null ? null : sub.getPlot();
    }

    @Override
    public int getLoadedCount() {
        return subLevels.size();
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    @Override
    public void removeSubLevel(int plotX, int plotZ, SubLevelRemovalReason reason) {
        ServerSubLevel sub = plots.get(key(getOrigin().x + plotX, getOrigin().y + plotZ));
        if (sub == null) throw new IllegalArgumentException("No sub-level in plot " + plotX + ", " + plotZ);
        removeSubLevel(sub, reason);
    }

    public void removeSubLevel(ServerSubLevel sub, SubLevelRemovalReason reason) {
        ChunkPos p = sub.getPlot().plotPos;
        if (plots.get(key(p.x, p.z)) != sub) return;
        plots.remove(key(p.x, p.z));
        tickets.remove(sub.getUniqueId());
        boolean added = subLevels.remove(sub.getUniqueId()) != null;
        sub.markRemoved();
        if (added) {
            for (SubLevelObserver observer : observers) observer.onSubLevelRemoved(sub, reason);
        }
    }

    /** Loading tickets by sub-level (Sable 2 API). */
    public Map<UUID, SubLevelTicketInfo> getAllTickets() {
        return Collections.unmodifiableMap(tickets);
    }

    // ---- persistence

    /** {@code <world>/sable/<dimension namespace>_<path>.dat}. */
    public Path getStorageFile() {
        ResourceLocation dim = getLevel().dimension().location();
        return getLevel().getServer().getWorldPath(LevelResource.ROOT).resolve("sable")
                .resolve(dim.getNamespace() + "_" + dim.getPath().replace('/', '_') + ".dat");
    }

    /** Writes every sub-level to the storage file; returns how many. */
    public int save() throws IOException {
        Path file = getStorageFile();
        ListTag list = new ListTag();
        for (ServerSubLevel sub : subLevels.values()) {
            sub.setLastSerializationPointer(new GlobalSavedSubLevelPointer(file.getFileName().toString(), list.size()));
            list.add(write(sub));
        }
        CompoundTag root = new CompoundTag();
        root.put("subLevels", list);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
        return list.size();
    }

    /** Saves, then unloads every sub-level (observers are told, reason UNLOADED); for server stop. */
    public int saveAndUnloadAll() throws IOException {
        int n = save();
        for (ServerSubLevel sub : getAllSubLevels()) removeSubLevel(sub, SubLevelRemovalReason.UNLOADED);
        return n;
    }

    /** Loads the sub-levels of the storage file that are not loaded yet (observers are told); returns how many. */
    public int load() throws IOException {
        Path file = getStorageFile();
        if (!Files.exists(file)) return 0;
        ListTag list = NbtIo.readCompressed(file).getList("subLevels", Tag.TAG_COMPOUND);
        int loaded = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            UUID id = tag.getUUID("uuid");
            if (subLevels.containsKey(id)) continue;
            ServerSubLevel sub = createSubLevel(id, tag.getInt("plotX"), tag.getInt("plotZ"));
            if (sub == null) sub = createSubLevel(id);
            read(sub, tag);
            sub.setLastSerializationPointer(new GlobalSavedSubLevelPointer(file.getFileName().toString(), i));
            addSubLevel(sub);
            loaded++;
        }
        return loaded;
    }

    /** One sub-level as NBT: name, pose and blocks relative to its plot, velocities, user data. */
    public CompoundTag write(ServerSubLevel sub) {
        LevelPlot plot = sub.getPlot();
        int bx = plot.minBlockX(), bz = plot.minBlockZ();
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", sub.getUniqueId());
        if (sub.getName() != null) tag.putString("name", sub.getName());
        tag.putInt("plotX", plot.plotPos.x - getOrigin().x);
        tag.putInt("plotZ", plot.plotPos.z - getOrigin().y);
        Pose3d pose = sub.logicalPose();
        putVec(tag, "position", pose.position());
        tag.putDouble("qx", pose.orientation().x);
        tag.putDouble("qy", pose.orientation().y);
        tag.putDouble("qz", pose.orientation().z);
        tag.putDouble("qw", pose.orientation().w);
        putVec(tag, "rotationPoint", new Vector3d(pose.rotationPoint()).sub(bx, 0, bz));
        putVec(tag, "scale", pose.scale());
        putVec(tag, "linearVelocity", sub.latestLinearVelocity);
        putVec(tag, "angularVelocity", sub.latestAngularVelocity);
        BoundingBox3dc bb = sub.boundingBox();
        putVec(tag, "boundsMin", new Vector3d(bb.minX(), bb.minY(), bb.minZ()));
        putVec(tag, "boundsMax", new Vector3d(bb.maxX(), bb.maxY(), bb.maxZ()));
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : plot.getBlocks().entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putInt("x", e.getKey().getX() - bx);
            b.putInt("y", e.getKey().getY());
            b.putInt("z", e.getKey().getZ() - bz);
            b.putString("id", e.getValue().getBlock().getId());
            blocks.add(b);
        }
        tag.put("blocks", blocks);
        if (sub.getUserDataTag() != null) tag.put("userData", sub.getUserDataTag().copy());
        if (sub.getSplitFromSubLevel() != null) tag.putUUID("splitFrom", sub.getSplitFromSubLevel());
        return tag;
    }

    /** Fills a sub-level made by {@link #createSubLevel} from {@link #write}'s NBT, in its own plot and UUID. */
    public static void read(ServerSubLevel sub, CompoundTag tag) {
        LevelPlot plot = sub.getPlot();
        int bx = plot.minBlockX(), bz = plot.minBlockZ();
        if (tag.contains("name")) sub.setName(tag.getString("name"));
        Pose3d pose = sub.logicalPose();
        pose.position().set(getVec(tag, "position"));
        pose.orientation().set(tag.getDouble("qx"), tag.getDouble("qy"), tag.getDouble("qz"), tag.getDouble("qw"));
        pose.rotationPoint().set(getVec(tag, "rotationPoint").add(bx, 0, bz));
        pose.scale().set(getVec(tag, "scale"));
        sub.latestLinearVelocity.set(getVec(tag, "linearVelocity"));
        sub.latestAngularVelocity.set(getVec(tag, "angularVelocity"));
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            Block block = Block.byId(b.getString("id"));
            if (block == null) continue;
            plot.setBlockState(new BlockPos(b.getInt("x") + bx, b.getInt("y"), b.getInt("z") + bz), block.defaultBlockState());
        }
        if (tag.contains("userData")) sub.setUserDataTag(tag.getCompound("userData").copy());
        if (tag.hasUUID("splitFrom")) sub.setSplitFromSubLevel(tag.getUUID("splitFrom"));
    }

    private static void putVec(CompoundTag tag, String key, Vector3d v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("x", v.x);
        t.putDouble("y", v.y);
        t.putDouble("z", v.z);
        tag.put(key, t);
    }

    private static Vector3d getVec(CompoundTag tag, String key) {
        CompoundTag t = tag.getCompound(key);
        return new Vector3d(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"));
    }
}
