/*
 * Collects the sub-level registry, per-dimension physics timing and heuristic scores into
 * immutable records, then writes them to disk as JSON, CSV or both. dump() returns early if a
 * write keyed "snapshot.write" is still in flight, captures the state on the caller's thread,
 * derives two timestamped paths and submits one task that writes the selected formats atomically.
 * prune() submits a separate task that groups snapshot files by their shared timestamp stem and
 * deletes the oldest groups. Both operations resolve the same directory through
 * snapshotDirectory(), and the format is read once per dump, so the background task uses only
 * values fixed at call time.
 */
package dev.renlarel.shtreimel.observability;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.renlarel.shtreimel.util.SafeFiles;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes diagnostic snapshots of the in-memory {@link SubLevelRegistry} + {@link PhysicsSliceTimer}
 * + {@link HeuristicScorer} state to {@code <world>/shtreimel/snapshots/}.
 *
 * <p>On the calling thread, capture() builds only an in-memory {@link Snapshot} record
 * (no I/O). Rendering the chosen format and writing it to disk run asynchronously
 * through {@link OpsAsync}.</p>
 *
 * <p>JSON and CSV are written by hand with a stream writer. The top-level record carries
 * {@code schemaVersion}.</p>
 */
public final class SnapshotWriter {
    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.snapshots");

    /** Version of the snapshot schema, written as {@code schemaVersion}. */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private SnapshotWriter() {}

    /**
     * Delegates to the shared OpsAsync helper, which also runs the prune task, not only snapshot
     * writes.
     */
    public static void shutdown() {
        OpsAsync.shutdown();
    }

    /**
     * Capture state on the calling thread and dispatch the write through {@link OpsAsync}.
     * Returns null without capturing when a previous snapshot write is still in flight, and
     * null when the write is not accepted; otherwise the path of the primary output file.
     */
    public static Path dump(MinecraftServer server, SubLevelRegistry registry,
                            PhysicsSliceTimer timer, int subLevelLimitPerDimension) {
        // Checked before capture so that no snapshot is built when it would be discarded; the key
        // must match the one passed to submit below.
        if (OpsAsync.isInFlight("snapshot.write")) {
            return null;
        }
        // Capturing here, before submit, means the background task reads only the finished
        // records, not live registry or container state.
        Snapshot snapshot = capture(server, registry, timer, subLevelLimitPerDimension);
        Path dir = snapshotDirectory(server);
        // Colons and dots in the ISO-8601 instant become hyphens, so the extension dot is the only
        // dot left in the file name; the JSON and CSV files share this stem, which pruneDirectory
        // relies on to group them.
        String timestamp = Instant.now().toString().replace(':', '-').replace('.', '-');
        Path json = dir.resolve("snapshot-" + timestamp + ".json");
        Path csv = dir.resolve("snapshot-" + timestamp + ".csv");
        // Read once here and captured by the lambda, so a config change during the write does not
        // alter which files are produced.
        ShtreimelConfig.SnapshotFormat format = configuredFormat();

        // A rejected submit makes dump return null, and the caller then has no path for a file
        // that will never be written.
        if (!OpsAsync.submit("snapshot.write", () -> {
            try {
                Files.createDirectories(dir);
                // JSON is skipped only for CSV and CSV only for JSON, so a format that is neither
                // of these writes both files.
                if (format != ShtreimelConfig.SnapshotFormat.CSV) {
                    SafeFiles.atomicWrite(json, path -> writeJson(path, snapshot));
                }
                if (format != ShtreimelConfig.SnapshotFormat.JSON) {
                    SafeFiles.atomicWrite(csv, path -> writeCsv(path, snapshot));
                }
                LOG.info("Published diagnostic snapshot {} ({})", timestamp, format);
            } catch (Throwable throwable) {
                LOG.warn("Failed to publish diagnostic snapshot {}", timestamp, throwable);
            }
        })) return null;
        // The path is returned before the task runs, so the file may not exist yet; when both
        // formats are written, the JSON path is reported.
        return format == ShtreimelConfig.SnapshotFormat.CSV ? csv : json;
    }

    /**
     * The directory is resolved on the calling thread and only the listing and deletion run in the
     * background; the result of submit is ignored, so a rejected prune is dropped without notice.
     */
    public static void prune(MinecraftServer server, int keep) {
        Path dir = snapshotDirectory(server);
        OpsAsync.submit("snapshot.prune", () -> {
            try {
                pruneDirectory(dir, keep);
            } catch (java.io.IOException exception) {
                LOG.warn("Snapshot pruning failed", exception);
            }
        });
    }

    /**
     * Does nothing when the directory is absent, and never throws for a missing directory.
     */
    static void pruneDirectory(Path dir, int keep) throws java.io.IOException {
        if (!Files.isDirectory(dir)) return;
        Map<String, List<Path>> groups = new LinkedHashMap<>();
        try (var stream = Files.list(dir)) {
            for (Path path : stream.toList()) {
                String filename = path.getFileName().toString();
                // Only snapshot-*.json and snapshot-*.csv files are considered; every other file
                // in the directory is left untouched.
                if (!filename.startsWith("snapshot-") || (!filename.endsWith(".json") && !filename.endsWith(".csv"))) continue;
                // The filter above guarantees a dot exists, so the substring before it is the stem
                // shared by a JSON/CSV pair.
                int extensionStart = filename.lastIndexOf('.');
                groups.computeIfAbsent(filename.substring(0, extensionStart), ignored -> new ArrayList<>()).add(path);
            }
        }
        var stems = new ArrayList<>(groups.keySet());
        // Lexical order of the timestamp stems is taken as age order, so the first stems are the
        // ones deleted.
        stems.sort(Comparator.naturalOrder());
        // keep is clamped to at least 1, so the newest group always survives; with stems A, B, C,
        // D and keep 2, removeCount is 2 and both files of A and B are deleted, and with keep 0
        // three groups go.
        int removeCount = Math.max(0, stems.size() - Math.max(1, keep));
        for (int index = 0; index < removeCount; index++) {
            for (Path path : groups.get(stems.get(index))) Files.deleteIfExists(path);
        }
    }

    /**
     * Shared by dump and prune, so both work on the same folder under the world root.
     */
    static Path snapshotDirectory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("snapshots");
    }

    /** Build the in-memory snapshot. Runs on the calling thread. */
    private static Snapshot capture(MinecraftServer server, SubLevelRegistry registry,
                                    PhysicsSliceTimer timer, int limitPerDimension) {
        // Only the platform metadata used for the top-level record is read from the mod instance.
        Shtreimel mod = Shtreimel.instance();
        List<DimensionSnapshot> dims = new ArrayList<>();
        // Stable iteration: sort container entries by dim id.
        var entries = new ArrayList<>(registry.snapshot().entrySet());
        entries.sort(Comparator.comparing(e -> e.getKey().location().toString()));
        for (var entry : entries) {
            ResourceKey<Level> dim = entry.getKey();
            ServerSubLevelContainer container = entry.getValue();
            // Stats may be null for a dimension with no timing data; the record below then stores
            // zeros.
            PhysicsSliceTimer.Stats stats = timer.stats(dim);
            int total = container.getLoadedCount();
            // Capacity is the smaller of the loaded count and the limit, since at most that many
            // entries are added.
            List<SubLevelSnapshot> subVals = new ArrayList<>(Math.min(total, limitPerDimension));
            List<ServerSubLevel> subs = new ArrayList<>(container.getAllSubLevels());
            // Sorting by UUID string makes the set of sub-levels kept under the limit repeatable
            // between snapshots.
            subs.sort(Comparator.comparing(s -> s.getUniqueId().toString()));
            for (ServerSubLevel sub : subs) {
                // With a limit of zero or less nothing is recorded, and the dimension is then
                // marked truncated whenever it has loaded sub-levels.
                if (subVals.size() >= limitPerDimension) break;
                SubLevelDiagnostics.Snapshot diag = SubLevelDiagnostics.capture(dim, container, sub, true);
                HeuristicScorer.Result scored;
                try {
                    // Any scoring failure is caught so one bad sub-level does not abort the whole
                    // capture.
                    scored = HeuristicScorer.score(container.getLevel(), sub);
                } catch (Throwable ignored) {
                    scored = null; // a failed score leaves the sub-level unscored
                }
                subVals.add(new SubLevelSnapshot(diag, scored));
            }
            // Nanoseconds become microseconds: the EWMA is a double divided by 1000.0 and
            // truncated, the others use integer division, so 1_500_999 ns becomes 1500.
            dims.add(new DimensionSnapshot(
                    dim.location().toString(),
                    stats == null ? 0 : (long) (stats.ewmaNanos() / 1_000.0),
                    stats == null ? 0 : stats.maxInWindowNanos() / 1_000,
                    stats == null ? 0 : stats.lastNanos() / 1_000,
                    stats == null ? 0 : stats.samples(),
                    total,
                    List.copyOf(subVals),
                    subVals.size() < total
            ));
        }
        return new Snapshot(
                SCHEMA_VERSION,
                mod.platform().modVersion(),
                mod.platform().loaderName(),
                mod.platform().sableVersion(),
                Instant.now().toString(),
                server.overworld() == null ? -1L : server.overworld().getGameTime(),
                List.copyOf(dims)
        );
    }

    // ──────────────────────────────────────────────────────────────────────────
    // JSON serialization
    // ──────────────────────────────────────────────────────────────────────────

    private static void writeJson(Path path, Snapshot snap) throws IOException {
        // CREATE_NEW makes the open fail if the file already exists, rather than overwriting it.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)) {
            writer.write('{');
            // Only the first field passes true, so no leading comma is written after the opening
            // brace.
            field(writer, "schemaVersion", Integer.toString(snap.schemaVersion), true);
            field(writer, "mod", quote("shtreimel"), false);
            field(writer, "modVersion", quote(snap.modVersion), false);
            field(writer, "loader", quote(snap.loader), false);
            field(writer, "sableVersion", quote(snap.sableVersion), false);
            field(writer, "wallClockUtc", quote(snap.wallClockUtc), false);
            field(writer, "minecraftTime", Long.toString(snap.minecraftTime), false);
            // Literal commas are written here because the array does not go through field().
            writer.write(",\"dimensions\":[");
            for (int index = 0; index < snap.dimensions.size(); index++) {
                if (index > 0) writer.write(',');
                writeDimension(writer, snap.dimensions.get(index));
            }
            writer.write("]}");
        }
    }

    private static void writeDimension(BufferedWriter writer, DimensionSnapshot dimension) throws IOException {
        writer.write('{');
        field(writer, "dim", quote(dimension.dimension), true);
        // Locale.ROOT keeps digits ASCII and formatting independent of the server's default
        // locale.
        writer.write(String.format(Locale.ROOT,
                ",\"physics\":{\"ewmaSliceMicros\":%d,\"maxSliceMicros\":%d,\"lastSliceMicros\":%d,\"samples\":%d}",
                dimension.ewmaMicros, dimension.maxMicros, dimension.lastMicros, dimension.samples));
        field(writer, "loaded", Integer.toString(dimension.loaded), false);
        writer.write(",\"subLevels\":[");
        for (int index = 0; index < dimension.subLevels.size(); index++) {
            if (index > 0) writer.write(',');
            writeSubLevel(writer, dimension.subLevels.get(index));
        }
        writer.write(']');
        // truncatedTo echoes the number of sub-levels actually written, which readers can compare
        // with loaded.
        if (dimension.truncated) {
            writer.write(",\"truncated\":true,\"truncatedTo\":");
            writer.write(Integer.toString(dimension.subLevels.size()));
        }
        writer.write('}');
    }

    private static void writeSubLevel(BufferedWriter writer, SubLevelSnapshot subLevel) throws IOException {
        SubLevelDiagnostics.Snapshot diag = subLevel.diagnostic;
        writer.write('{');
        field(writer, "uuid", quote(diag.uuid().toString()), true);
        // The name key is omitted entirely when null rather than written as null.
        if (diag.name() != null) field(writer, "name", quote(diag.name()), false);
        field(writer, "plotX", Integer.toString(diag.plotX()), false);
        field(writer, "plotZ", Integer.toString(diag.plotZ()), false);
        // Coordinates use four decimals, bounding boxes two and speeds five; the CSV writer uses
        // the same precisions.
        writer.write(String.format(Locale.ROOT,
                ",\"center\":[%.4f,%.4f,%.4f]",
                diag.centerX(), diag.centerY(), diag.centerZ()));
        writer.write(String.format(Locale.ROOT,
                ",\"bb\":{\"min\":[%.2f,%.2f,%.2f],\"max\":[%.2f,%.2f,%.2f]}",
                diag.bbMinX(), diag.bbMinY(), diag.bbMinZ(),
                diag.bbMaxX(), diag.bbMaxY(), diag.bbMaxZ()));
        writer.write(String.format(Locale.ROOT,
                ",\"velocity\":{\"linear\":%.5f,\"angular\":%.5f}",
                diag.linearSpeed(), diag.angularSpeed()));
        writer.write(",\"bodyValid\":");        writer.write(Boolean.toString(diag.bodyValid()));
        writer.write(",\"massValid\":");        writer.write(Boolean.toString(diag.massValid()));
        // A NaN or infinite mass is left out because JSON has no literal for such values.
        if (Double.isFinite(diag.mass())) {
            writer.write(String.format(Locale.ROOT, ",\"mass\":%.5f", diag.mass()));
        }
        writer.write(String.format(Locale.ROOT,
                ",\"counts\":{\"chunks\":%d,\"sableActors\":%d,\"reactionWheels\":%d,\"forceGroups\":%d,\"trackingPlayers\":%d}",
                diag.loadedChunks(), diag.actorCount(), diag.reactionWheelCount(),
                diag.forceGroupCount(), diag.trackingPlayers().size()));
        writer.write(",\"frozen\":");          writer.write(Boolean.toString(diag.frozen()));
        writer.write(",\"connectedCount\":"); writer.write(Integer.toString(diag.connectedCount()));
        writer.write(",\"loadingDependencyCount\":"); writer.write(Integer.toString(diag.loadingDependencyCount()));
        writer.write(",\"ticketApiSupported\":");    writer.write(Boolean.toString(diag.ticketsSupported()));
        writer.write(",\"tickets\":[");
        for (int index = 0; index < diag.tickets().size(); index++) {
            if (index > 0) writer.write(',');
            writer.write(quote(diag.tickets().get(index)));
        }
        writer.write(']');
        // Optional fields, written only when present.
        if (diag.splitParent() != null) {
            field(writer, "splitParent", quote(diag.splitParent().toString()), false);
        }
        if (diag.serializationPointer() != null) {
            field(writer, "serializationPointer", quote(diag.serializationPointer()), false);
        }
        // Unscored sub-levels carry no loadIndex, suspectScore or signals keys at all.
        if (subLevel.score != null) {
            writer.write(String.format(Locale.ROOT, ",\"loadIndex\":%.4f,\"suspectScore\":%d",
                    subLevel.score.loadIndex(), subLevel.score.suspectScore()));
            writer.write(",\"signals\":{");
            int index = 0;
            // Signals are emitted in the map's own iteration order; the post-increment writes a
            // comma before every entry except the first.
            for (var entry : subLevel.score.signals().entrySet()) {
                if (index++ > 0) writer.write(',');
                writer.write(quote(entry.getKey()));
                writer.write(String.format(Locale.ROOT,
                        ":{\"raw\":%.5f,\"normalized\":%.5f,\"softCap\":%.5f,\"weight\":%.5f}",
                        entry.getValue().raw(), entry.getValue().normalized(),
                        entry.getValue().softCap(), entry.getValue().weight()));
            }
            writer.write('}');
        }
        writer.write('}');
    }

    // ──────────────────────────────────────────────────────────────────────────
    // CSV
    // ──────────────────────────────────────────────────────────────────────────

    private static void writeCsv(Path path, Snapshot snap) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)) {
            // One header line of 41 columns; its order must stay in step with the format string
            // and argument list below.
            writer.write("schemaVersion,modVersion,loader,sableVersion,wallClockUtc,minecraftTime,"
                + "dim,ewmaSliceMicros,maxSliceMicros,lastSliceMicros,samples,loaded,"
                + "uuid,name,plotX,plotZ,centerX,centerY,centerZ,bbMinX,bbMinY,bbMinZ,bbMaxX,bbMaxY,bbMaxZ,"
                + "linearSpeed,angularSpeed,mass,bodyValid,massValid,frozen,"
                + "chunks,sableActors,reactionWheels,forceGroups,trackingPlayers,"
                + "connectedCount,loadingDependencyCount,ticketCount,loadIndex,suspectScore");
            writer.newLine();
            // One row per recorded sub-level, repeating the snapshot and dimension fields; a
            // dimension with no recorded sub-levels produces no rows.
            for (DimensionSnapshot dim : snap.dimensions) {
                for (SubLevelSnapshot subLevel : dim.subLevels) {
                    SubLevelDiagnostics.Snapshot diag = subLevel.diagnostic;
                    // Unlike JSON, mass is written at full Double.toString precision or as an
                    // empty cell when not finite, tickets appear only as a count, and an unscored
                    // sub-level gets -1.0 and -1 as sentinels.
                    writer.write(String.format(Locale.ROOT,
                            "%d,%s,%s,%s,%s,%d,%s,%d,%d,%d,%d,%d,%s,%s,%d,%d,%.4f,%.4f,%.4f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.5f,%.5f,%s,%s,%s,%s,%d,%d,%d,%d,%d,%d,%d,%d,%.4f,%d",
                            snap.schemaVersion, csv(snap.modVersion), csv(snap.loader),
                            csv(snap.sableVersion), csv(snap.wallClockUtc), snap.minecraftTime,
                            csv(dim.dimension), dim.ewmaMicros, dim.maxMicros, dim.lastMicros, dim.samples, dim.loaded,
                            diag.uuid(), csv(diag.name() == null ? "" : diag.name()),
                            diag.plotX(), diag.plotZ(),
                            diag.centerX(), diag.centerY(), diag.centerZ(),
                            diag.bbMinX(), diag.bbMinY(), diag.bbMinZ(),
                            diag.bbMaxX(), diag.bbMaxY(), diag.bbMaxZ(),
                            diag.linearSpeed(), diag.angularSpeed(),
                            Double.isFinite(diag.mass()) ? Double.toString(diag.mass()) : "",
                            diag.bodyValid(), diag.massValid(), diag.frozen(),
                            diag.loadedChunks(), diag.actorCount(), diag.reactionWheelCount(),
                            diag.forceGroupCount(), diag.trackingPlayers().size(),
                            diag.connectedCount(), diag.loadingDependencyCount(),
                            diag.tickets().size(),
                            subLevel.score == null ? -1.0 : subLevel.score.loadIndex(),
                            subLevel.score == null ? -1 : subLevel.score.suspectScore()));
                    writer.newLine();
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────────

    private static ShtreimelConfig.SnapshotFormat configuredFormat() {
        // Falls back to JSON when the config spec is not yet loaded or reading the value throws.
        try {
            return ShtreimelConfig.SPEC.isLoaded()
                    ? ShtreimelConfig.SNAPSHOT_FORMAT.get()
                    : ShtreimelConfig.SnapshotFormat.JSON;
        } catch (Throwable ignored) {
            return ShtreimelConfig.SnapshotFormat.JSON;
        }
    }

    /**
     * rawJson is inserted verbatim, so string values must already be passed through quote().
     */
    private static void field(BufferedWriter writer, String key, String rawJson, boolean first) throws IOException {
        if (!first) writer.write(',');
        writer.write(quote(key)); writer.write(':'); writer.write(rawJson);
    }

    /**
     * Quoting is added only when the value holds a comma, quote, CR or LF; embedded quotes are
     * doubled, so a"b,c becomes "a""b,c".
     */
    private static String csv(String value) {
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    private static String quote(String value) {
        StringBuilder result = new StringBuilder(value.length() + 8).append('"');
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '"', '\\' -> result.append('\\').append(ch);
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (ch < 0x20) result.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    else result.append(ch);
                }
            }
        }
        return result.append('"').toString();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Snapshot records
    // ──────────────────────────────────────────────────────────────────────────

    private record Snapshot(
            int schemaVersion,
            String modVersion,
            String loader,
            String sableVersion,
            String wallClockUtc,
            long minecraftTime,
            List<DimensionSnapshot> dimensions) {}

    /**
     * Timing fields are in microseconds and zero when the dimension had no stats.
     */
    private record DimensionSnapshot(
            String dimension, long ewmaMicros, long maxMicros, long lastMicros, long samples,
            int loaded, List<SubLevelSnapshot> subLevels, boolean truncated) {}

    /**
     * score is null when heuristic scoring threw during capture.
     */
    private record SubLevelSnapshot(SubLevelDiagnostics.Snapshot diagnostic, HeuristicScorer.Result score) {}
}
