package dev.renlarel.shtreimel.archive;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.renlarel.shtreimel.util.SafeFiles;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives of single sub-levels under {@code <world>/shtreimel/archives/<uuid>/<archiveId>/}: the
 * sub-level's plot NBT (blocks, pose, name, velocities), gzip-compressed, as {@code plot.nbt}, and
 * {@code meta.nbt} with its dimension, position, orientation, tag, time and the size and SHA-256 of
 * {@code plot.nbt}. Archive ids are UTC timestamps, so they sort oldest first.
 *
 * <p>The live sub-level is read and rebuilt on the server thread; saving and pruning run through
 * {@link OpsAsync}, and {@link #read} is meant for a worker thread.</p>
 */
public final class SubLevelArchive {
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.archive");

    private static final String PLOT_FILE = "plot.nbt";
    /** Written after plot.nbt: a directory without it is an unfinished save and counts as no archive. */
    private static final String META_FILE = "meta.nbt";
    private static final DateTimeFormatter ID_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT).withZone(ZoneOffset.UTC);
    /** Millisecond of the last archive id handed out; each id takes a later one, so ids never repeat. */
    private static final AtomicLong lastIdMillis = new AtomicLong();

    public record ArchiveEntry(String archiveId, UUID uuid, ResourceKey<Level> dimension,
                               double posX, double posY, double posZ) {}

    /** The contents of meta.nbt; position and orientation are the sub-level's when it was saved. */
    public record Meta(UUID uuid, ResourceKey<Level> dimension, double posX, double posY, double posZ,
                       double orientX, double orientY, double orientZ, double orientW,
                       @Nullable String tag, Instant time, long bytes, String sha256) {}

    public record LoadedArchive(String archiveId, Meta meta, CompoundTag plot) {}

    public record Verification(boolean valid, String message, long actualBytes, String actualSha256) {}

    private SubLevelArchive() {}

    /**
     * Copies the sub-level's plot on the calling (server) thread and queues the write. Returns the
     * new archive's directory, or null while a save of this sub-level is still queued or running.
     */
    public static @Nullable Path save(MinecraftServer server, ResourceKey<Level> dimension,
                                      ServerSubLevel subLevel, @Nullable String tag) {
        UUID uuid = subLevel.getUniqueId();
        // The plot tag and pose are copied here on the server thread, so the queued write never
        // touches the live sub-level.
        CompoundTag plot = SubLevelSerializer.toData(subLevel, List.of()).fullTag();
        Vector3d position = new Vector3d(subLevel.logicalPose().position());
        Quaterniond orientation = new Quaterniond(subLevel.logicalPose().orientation());
        // Each id is one millisecond past the previous one when the clock has not moved on. For
        // example, two saves at clock 1000 get 1000 and 1001. A clock that steps back still gives
        // a later id, so two saves never share a directory.
        Instant time = Instant.ofEpochMilli(
                lastIdMillis.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        Path dir = archiveDir(server, uuid, ID_FORMAT.format(time));
        boolean queued = OpsAsync.submit("archive.save:" + uuid, () -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The plot is compressed into memory first, so the recorded size and SHA-256
                // describe exactly the bytes written to plot.nbt.
                NbtIo.writeCompressed(plot, out);
                byte[] data = out.toByteArray();
                Meta meta = new Meta(uuid, dimension, position.x, position.y, position.z,
                        orientation.x, orientation.y, orientation.z, orientation.w,
                        tag, time, data.length, sha256(new ByteArrayInputStream(data)));
                Files.createDirectories(dir);
                // plot.nbt must be written before meta.nbt, because meta.nbt marks the archive as
                // finished. Reversing them would list an archive whose plot may not exist yet.
                SafeFiles.atomicWrite(dir.resolve(PLOT_FILE), path -> Files.write(path, data));
                SafeFiles.atomicWrite(dir.resolve(META_FILE), path -> NbtIo.writeCompressed(toTag(meta), path));
                LOG.info("Archived sub-level {} as {} ({} bytes)", uuid, dir.getFileName(), data.length);
            } catch (IOException e) {
                LOG.warn("Failed to archive sub-level {} as {}", uuid, dir.getFileName(), e);
            }
        });
        // The directory is returned before anything is written; its files appear only once the
        // queued task runs, and not at all if it fails.
        return queued ? dir : null;
    }

    /** One sub-level's archives, or every sub-level's for null; newest first, at most limit. */
    public static List<ArchiveEntry> list(MinecraftServer server, @Nullable UUID uuid, int limit) {
        List<ArchiveEntry> entries = new ArrayList<>();
        try {
            for (Path dir : archiveDirs(server, uuid)) {
                // A limit of zero or less gives an empty list. Skipped damaged archives do not
                // count toward the limit.
                if (entries.size() >= limit) break;
                try {
                    Meta meta = readMeta(dir);
                    entries.add(new ArchiveEntry(dir.getFileName().toString(), meta.uuid(), meta.dimension(),
                            meta.posX(), meta.posY(), meta.posZ()));
                } catch (IOException | RuntimeException e) {
                    // A damaged archive is left out here; verify reports what is wrong with it.
                    LOG.warn("Skipping archive {}: {}", dir, e.toString());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Failed to list archives: {}", e.toString());
        }
        // When the listing itself fails, this is whatever was gathered before the failure, usually
        // nothing.
        return entries;
    }

    /**
     * Loads an archive; for a worker thread. Empty when there is no such archive, when the id is not
     * a plain name, or when its plot.nbt is larger than {@code archive.maxCompressedBytes}.
     */
    public static Optional<LoadedArchive> read(MinecraftServer server, UUID uuid, String archiveId) {
        try {
            Path dir = archiveDir(server, uuid, archiveId);
            // Without meta.nbt the save never finished, so the directory counts as no archive.
            if (!Files.isRegularFile(dir.resolve(META_FILE))) return Optional.empty();
            Path plot = dir.resolve(PLOT_FILE);
            long max = ShtreimelConfig.ARCHIVE_MAX_COMPRESSED_BYTES.get();
            // Only the compressed size is bounded here; the decompression below uses an unlimited
            // NBT accounter.
            if (Files.size(plot) > max) {
                LOG.warn("Archive {} of {} refused: plot.nbt is over {} bytes", archiveId, uuid, max);
                return Optional.empty();
            }
            return Optional.of(new LoadedArchive(archiveId, readMeta(dir), NbtIo.readCompressed(plot, NbtAccounter.unlimitedHeap())));
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Failed to read archive {} of {}: {}", archiveId, uuid, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Rebuilds the archived sub-level on the server thread into {@code targetDim} (null: the archived
     * dimension) at {@code pose} (null: the archived pose), under its old UUID when keepUuid. The
     * archived rotation point, moved into the plot chosen here, is what lands at the pose's
     * position; the pose's own rotation point is not used. Empty on failure, which is logged.
     */
    public static Optional<UUID> applyOnTickThread(MinecraftServer server, LoadedArchive archive,
                                                   @Nullable ResourceKey<Level> targetDim,
                                                   @Nullable Pose3d pose, boolean keepUuid) {
        ResourceKey<Level> dim = targetDim != null ? targetDim : archive.meta().dimension();
        ServerLevel level = server.getLevel(dim);
        ServerSubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null) {
            LOG.warn("Cannot restore archive {}: no sub-level container in {}", archive.archiveId(), dim.location());
            return Optional.empty();
        }
        try {
            // The copy is changed, not the loaded tag, so one loaded archive can be applied more
            // than once.
            CompoundTag tag = archive.plot().copy();
            // A fresh UUID lets the copy load beside a sub-level that still holds the archived
            // one.
            if (!keepUuid) tag.putUUID("uuid", UUID.randomUUID());
            if (pose != null) {
                CompoundTag archived = tag.getCompound("pose");
                CompoundTag position = archived.getCompound("position");
                position.putDouble("x", pose.position().x);
                position.putDouble("y", pose.position().y);
                position.putDouble("z", pose.position().z);
                CompoundTag orientation = archived.getCompound("orientation");
                orientation.putDouble("x", pose.orientation().x);
                orientation.putDouble("y", pose.orientation().y);
                orientation.putDouble("z", pose.orientation().z);
                orientation.putDouble("w", pose.orientation().w);
            }
            CompoundTag plot = tag.getCompound("plot");
            // The plot is moved only when the archived plot is taken in this dimension.
            if (container.getSubLevel(plot.getInt("plot_x"), plot.getInt("plot_z")) != null) {
                // The first free plot; past the grid when it is full, which the load refuses.
                int side = 1 << container.getLogSideLength();
                int free = 0;
                while (free < side * side && container.getSubLevel(free % side, free / side) != null) free++;
                plot.putInt("plot_x", free % side);
                plot.putInt("plot_z", free / side);
            }
            // Null when a sub-level with the kept UUID is still loaded here or the plot grid is full.
            SubLevelData data = SubLevelSerializer.fromData(tag);
            ServerSubLevel subLevel = data == null ? null : SubLevelSerializer.fullyLoad(level, data);
            if (subLevel == null) {
                LOG.warn("Failed to restore archive {} of {}", archive.archiveId(), archive.meta().uuid());
                return Optional.empty();
            }
            // The UUID actually loaded, which differs from the archived one unless keepUuid.
            return Optional.of(subLevel.getUniqueId());
        } catch (RuntimeException e) {
            LOG.warn("Failed to restore archive {} of {}", archive.archiveId(), archive.meta().uuid(), e);
            return Optional.empty();
        }
    }

    /** Checks plot.nbt against the size and SHA-256 recorded when the archive was saved. */
    public static Verification verify(MinecraftServer server, UUID uuid, String archiveId) {
        try {
            Path dir = archiveDir(server, uuid, archiveId);
            Path plot = dir.resolve(PLOT_FILE);
            // Both files must exist; a plot without meta.nbt is an unfinished save.
            if (!Files.isRegularFile(dir.resolve(META_FILE)) || !Files.isRegularFile(plot)) {
                return new Verification(false, "no archive " + archiveId + " for " + uuid, 0, "");
            }
            Meta meta = readMeta(dir);
            long bytes = Files.size(plot);
            long max = ShtreimelConfig.ARCHIVE_MAX_COMPRESSED_BYTES.get();
            // An oversized plot.nbt is reported without hashing it.
            if (bytes > max) {
                return new Verification(false, "plot.nbt is " + bytes + " bytes, over the limit of " + max, bytes, "");
            }
            String sha;
            try (InputStream in = Files.newInputStream(plot)) {
                sha = sha256(in);
            }
            if (bytes != meta.bytes() || !sha.equals(meta.sha256())) {
                return new Verification(false, "plot.nbt does not match the " + meta.bytes()
                        + " bytes and sha256 " + meta.sha256() + " recorded at save", bytes, sha);
            }
            return new Verification(true, archiveId, bytes, sha);
        } catch (IllegalArgumentException e) {
            // Raised when the UUID or archive id does not resolve to a managed child directory;
            // its message becomes the report.
            return new Verification(false, e.getMessage(), 0, "");
        } catch (IOException e) {
            return new Verification(false, "cannot read archive: " + e, 0, "");
        }
    }

    /** Queues removal of the oldest archives past maxPerUuid for a sub-level or past maxTotal in all. */
    public static void prune(MinecraftServer server, int maxPerUuid, int maxTotal) {
        OpsAsync.submit("archive.prune", () -> {
            try {
                Map<Path, Integer> kept = new HashMap<>();
                int total = 0;
                for (Path dir : archiveDirs(server, null)) {
                    // Directories come newest first, counted per sub-level directory. Because of
                    // the short-circuit, only archives within maxPerUuid count toward maxTotal.
                    // With maxPerUuid 2, a sub-level's third-newest archive is removed and does
                    // not use up any of maxTotal.
                    if (kept.merge(dir.getParent(), 1, Integer::sum) <= maxPerUuid && ++total <= maxTotal) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        // Reverse order puts each file before its parent directory, so directories
                        // are empty when they are deleted.
                        for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
                    }
                    // A failed delete ends the whole run; later archives stay until the next
                    // prune.
                    LOG.info("Pruned archive {}", dir.getFileName());
                }
            } catch (IOException e) {
                LOG.warn("Archive pruning failed", e);
            }
        });
    }

    private static Path archivesRoot(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("archives");
    }

    private static Path archiveDir(MinecraftServer server, UUID uuid, String archiveId) {
        return SafeFiles.resolveManagedChild(SafeFiles.resolveManagedChild(archivesRoot(server), uuid.toString()), archiveId);
    }

    /** Finished archives of one sub-level, or of all for null, newest first. */
    private static List<Path> archiveDirs(MinecraftServer server, @Nullable UUID uuid) throws IOException {
        Path root = archivesRoot(server);
        List<Path> dirs = new ArrayList<>();
        List<Path> owners = new ArrayList<>();
        if (uuid != null) {
            // The owner of one UUID is not checked here; the isDirectory test below skips a
            // missing one.
            owners.add(SafeFiles.resolveManagedChild(root, uuid.toString()));
        } else if (Files.isDirectory(root)) {
            try (Stream<Path> children = Files.list(root)) {
                owners.addAll(children.toList());
            }
        }
        for (Path owner : owners) {
            if (!Files.isDirectory(owner)) continue;
            try (Stream<Path> children = Files.list(owner)) {
                // Only finished archives are returned, so list and prune never see or remove an
                // unfinished save.
                children.filter(dir -> Files.isRegularFile(dir.resolve(META_FILE))).forEach(dirs::add);
            }
        }
        // Ids are fixed-width UTC timestamps, so descending name order is newest first, across all
        // sub-levels when uuid is null.
        dirs.sort(Comparator.comparing((Path dir) -> dir.getFileName().toString()).reversed());
        return dirs;
    }

    private static CompoundTag toTag(Meta meta) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", meta.uuid());
        tag.putString("dimension", meta.dimension().location().toString());
        tag.putDouble("posX", meta.posX());
        tag.putDouble("posY", meta.posY());
        tag.putDouble("posZ", meta.posZ());
        tag.putDouble("orientX", meta.orientX());
        tag.putDouble("orientY", meta.orientY());
        tag.putDouble("orientZ", meta.orientZ());
        tag.putDouble("orientW", meta.orientW());
        // Left out when null; readMeta maps a missing tag back to null.
        if (meta.tag() != null) tag.putString("tag", meta.tag());
        tag.putLong("time", meta.time().toEpochMilli());
        tag.putLong("bytes", meta.bytes());
        tag.putString("sha256", meta.sha256());
        return tag;
    }

    private static Meta readMeta(Path dir) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(dir.resolve(META_FILE), NbtAccounter.unlimitedHeap());
        return new Meta(tag.getUUID("uuid"),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
                tag.getDouble("posX"), tag.getDouble("posY"), tag.getDouble("posZ"),
                tag.getDouble("orientX"), tag.getDouble("orientY"), tag.getDouble("orientZ"), tag.getDouble("orientW"),
                tag.contains("tag") ? tag.getString("tag") : null, Instant.ofEpochMilli(tag.getLong("time")),
                tag.getLong("bytes"), tag.getString("sha256"));
    }

    private static String sha256(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        // Lowercase hex, 64 characters; verify compares it to the stored string exactly.
        return HexFormat.of().formatHex(digest.digest());
    }
}
