// Stand-in for Sable's ServerSubLevelContainer: a ServerLevel's ships in plots, with observers, tickets, a physics
// system, and saving/loading of all ships to <world>/sable/<namespace>_<path>.dat.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();
    private final Map<UUID, SubLevelTicketInfo> tickets = new LinkedHashMap<>();
    private final SubLevelPhysicsSystem physicsSystem;

    /** Creates the level's container and its physics system, and registers it for {@link #getContainer}. */
    public ServerSubLevelContainer(ServerLevel level) {
        super(level, new Vector2i(DEFAULT_ORIGIN, DEFAULT_ORIGIN));
        this.physicsSystem = new SubLevelPhysicsSystem(level);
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

    @Override
    protected ServerSubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid) {
        ServerSubLevel sub = new ServerSubLevel(this, uuid, new ChunkPos(globalPlotX, globalPlotZ));
        sub.logicalPose().set(pose);
        return sub;
    }

    /**
     * Adds a sub-level allocated here once it is filled: bounds and networked pose follow its pose, then the
     * observers are told.
     */
    public void addSubLevel(ServerSubLevel sub) {
        if (plots.get(key(sub.getPlot().plotPos.x, sub.getPlot().plotPos.z)) != sub) {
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
        SubLevel sub = plots.get(key(chunkX >> LevelPlot.LOG_SIZE, chunkZ >> LevelPlot.LOG_SIZE));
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
        ServerSubLevel sub = (ServerSubLevel) getSubLevel(plotX, plotZ);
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
            list.add(SubLevelSerializer.toData(sub, List.of()).fullTag());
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
        ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("subLevels", Tag.TAG_COMPOUND);
        int loaded = 0;
        for (int i = 0; i < list.size(); i++) {
            SubLevelData data = SubLevelSerializer.fromData(list.getCompound(i));
            if (data == null || subLevels.containsKey(data.uuid())) continue;
            ServerSubLevel sub = SubLevelSerializer.fullyLoad(getLevel(), data);
            if (sub == null) continue;
            sub.setLastSerializationPointer(new GlobalSavedSubLevelPointer(file.getFileName().toString(), i));
            loaded++;
        }
        return loaded;
    }
}
