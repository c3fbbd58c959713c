/*
 * Assembles the text block that is appended to crash reports. It covers the calling thread's
 * contraption frame, the physics step in progress, per-dimension timings, one line per loaded
 * sub-level up to a configured cap, recent lifecycle events, force profiles and likely save-file
 * locations. Each optional section has its own catch-all, so a section that throws is dropped or
 * replaced by a short note. An error outside those sections collapses the output to a single
 * failure line. describe and describeStep are package-visible so the physics crash category can
 * reuse the same line formats.
 */
package dev.renlarel.shtreimel.crash;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.observability.ForceTelemetry;
import dev.renlarel.shtreimel.observability.LifecycleJournal;
import dev.renlarel.shtreimel.observability.PhysicsSliceTimer;
import dev.renlarel.shtreimel.observability.SubLevelDiagnostics;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Builds the multi-line Shtreimel snapshot text for crash reports.
 */
public final class CrashHeader {
    private CrashHeader() {}

    public static String render(SubLevelRegistry registry, PhysicsSliceTimer timer) {
        try {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("\n-- Shtreimel snapshot --");

            // The scope is thread-local, so only a contraption being processed on the thread that
            // renders the crash can appear here.
            ActiveContraptionScope.Frame currentContraption = ActiveContraptionScope.snapshot();
            if (currentContraption != null) {
                sb.append("\n  currently processing contraption:");
                sb.append("\n    ").append(currentContraption.render());
            }

            appendActivePhysics(sb);

            Map<ResourceKey<Level>, ServerSubLevelContainer> containers = registry.snapshot();

            // Keeps only dimensions with loaded sub-levels or timer samples; LinkedHashMap
            // preserves the snapshot's iteration order for every later section.
            LinkedHashMap<ResourceKey<Level>, ServerSubLevelContainer> interesting = new LinkedHashMap<>();
            for (Map.Entry<ResourceKey<Level>, ServerSubLevelContainer> e : containers.entrySet()) {
                PhysicsSliceTimer.Stats st = timer.stats(e.getKey());
                boolean hasSubs = e.getValue().getLoadedCount() > 0;
                // stats may be null for a dimension the timer has never sampled, which counts as
                // no samples.
                boolean hasSamples = st != null && st.samples() > 0L;
                if (hasSubs || hasSamples) interesting.put(e.getKey(), e.getValue());
            }
            // For example, 5 containers with 2 kept gives 3 hidden dimensions, which are reported
            // together as one summary line.
            int hiddenDims = containers.size() - interesting.size();

            sb.append("\n  physics:");
            if (interesting.isEmpty()) sb.append("\n    (no active Sable dimensions)");
            for (ResourceKey<Level> dim : interesting.keySet()) {
                PhysicsSliceTimer.Stats st = timer.stats(dim);
                sb.append(String.format(Locale.ROOT,
                        "\n    %s    loaded=%d  ewma=%.3fms  max60=%.3fms  samples=%d",
                        dim.location(),
                        interesting.get(dim).getLoadedCount(),
                        st == null ? 0.0 : st.ewmaMillis(),
                        st == null ? 0.0 : st.maxInWindowMillis(),
                        st == null ? 0L : st.samples()));
            }
            if (hiddenDims > 0) {
                sb.append(String.format(Locale.ROOT,
                        "%n    (+%d idle dimension%s with no samples and no sub-levels)",
                        hiddenDims, hiddenDims == 1 ? "" : "s"));
            }

            // Hidden dimensions have no loaded sub-levels by construction, so summing only the
            // kept ones still gives the overall total.
            int total = 0;
            for (ServerSubLevelContainer c : interesting.values()) total += c.getLoadedCount();
            sb.append(String.format(Locale.ROOT, "%n  sub-levels (%d total):", total));
            int limit = crashLimit();
            for (Map.Entry<ResourceKey<Level>, ServerSubLevelContainer> e : interesting.entrySet()) {
                ResourceKey<Level> dim = e.getKey();
                if (e.getValue().getLoadedCount() == 0) continue;
                int written = 0;
                for (ServerSubLevel sub : e.getValue().getAllSubLevels()) {
                    // The cap applies separately to each dimension. With 100 loaded and a limit of
                    // 64, 64 lines are written, followed by one note reporting remaining=36.
                    if (written >= limit) {
                        sb.append(String.format(Locale.ROOT,
                                "%n    [%s] ... (truncated; remaining=%d, limit=%d)",
                                dim.location(), e.getValue().getLoadedCount() - written, limit));
                        break;
                    }
                    // A sub-level that fails to render adds an inline note, and the loop moves on
                    // to the next one.
                    appendSubLevel(sb, dim, e.getValue(), sub);
                    written++;
                }
            }

            appendRecentLifecycle(sb);
            appendForceProfiles(sb);

            boolean anyLoaded = false;
            for (ServerSubLevelContainer c : interesting.values()) {
                if (c.getLoadedCount() > 0) { anyLoaded = true; break; }
            }
            // Storage hints are printed only when at least one kept dimension has something
            // loaded.
            if (anyLoaded) {
                sb.append("\n  storage hints:");
                // The file id is read once and reused for every dimension's path.
                String savedDataFileId = readSableSavedDataFileId();
                for (Map.Entry<ResourceKey<Level>, ServerSubLevelContainer> e : interesting.entrySet()) {
                    if (e.getValue().getLoadedCount() == 0) continue;
                    File dimDataFolder = readDimensionDataFolder(e.getValue().getLevel());
                    if (dimDataFolder != null) {
                        sb.append(String.format(Locale.ROOT,
                                "%n    [%s] saved-data: %s",
                                e.getKey().location(),
                                new File(dimDataFolder, savedDataFileId + ".dat")));
                        // The chunk path is printed as a "sublevels" directory beside the data
                        // folder's parent; nothing checks that it exists.
                        File parent = dimDataFolder.getParentFile();
                        if (parent != null) {
                            sb.append(String.format(Locale.ROOT,
                                    "%n    [%s] sub-level chunks: %s",
                                    e.getKey().location(),
                                    new File(parent, "sublevels")));
                        }
                    } else {
                        sb.append(String.format(Locale.ROOT,
                                "%n    [%s] saved-data path unavailable (DimensionDataStorage.dataFolder unreachable)",
                                e.getKey().location()));
                    }
                }
            }

            sb.append('\n');
            return sb.toString();
        } catch (Throwable t) {
            // Any failure outside the per-section catches still returns a block with the same
            // header, so the report shows the cause.
            return "\n-- Shtreimel snapshot --\n  (failed to render: " + t + ")\n";
        }
    }

    private static String readSableSavedDataFileId() {
        try {
            // Looks up Sable's public static FILE_ID by reflection. A missing class or field, a
            // non-string value or an empty string all fall back to the built-in id below.
            Class<?> cls = Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData");
            java.lang.reflect.Field f = cls.getField("FILE_ID");
            Object v = f.get(null);
            if (v instanceof String s && !s.isEmpty()) return s;
        } catch (Throwable ignored) {}
        return "sable_sub_level_occupancy";
    }

    // Reads the private data folder of the level's saved-data storage reflectively.
    private static File readDimensionDataFolder(ServerLevel level) {
        try {
            DimensionDataStorage dds = level.getChunkSource().getDataStorage();
            Field f = DimensionDataStorage.class.getDeclaredField("dataFolder");
            // setAccessible is required because the field is private. If the field is absent or
            // access is refused, null is returned and the caller prints the unavailable note.
            f.setAccessible(true);
            Object v = f.get(dds);
            return v instanceof File ? (File) v : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void appendSubLevel(StringBuilder sb,
                                       ResourceKey<Level> dim,
                                       ServerSubLevelContainer container,
                                       ServerSubLevel sub) {
        try {
            SubLevelDiagnostics.Snapshot s = SubLevelDiagnostics.capture(dim, container, sub, false);

            sb.append(String.format(Locale.ROOT, "%n    [%s] %s", dim.location(), describe(s)));
        } catch (Throwable t) {
            sb.append("\n    [").append(dim.location()).append("] (sub-level render failed: ")
              .append(t).append(')');
        }
    }

    /** One sub-level's line, also used for the physics crash category. */
    static String describe(SubLevelDiagnostics.Snapshot s) {
        // Named sub-levels are quoted and unnamed ones print <unnamed>. Tickets show a count only
        // when supported, otherwise n/a. A null pointer prints <not-yet>.
        return String.format(Locale.ROOT,
                "uuid=%s name=%s plot=(%d,%d) center=(%.2f,%.2f,%.2f) bb=%.1fx%.1fx%.1f bodyValid=%s massValid=%s frozen=%s tickets=%s pointer=%s",
                s.uuid(),
                s.name() == null ? "<unnamed>" : "\"" + s.name() + "\"",
                s.plotX(), s.plotZ(),
                s.centerX(), s.centerY(), s.centerZ(),
                s.sizeX(), s.sizeY(), s.sizeZ(),
                s.bodyValid(), s.massValid(), s.frozen(),
                s.ticketsSupported() ? s.tickets().size() : "n/a",
                s.serializationPointer() == null ? "<not-yet>" : s.serializationPointer());
    }

    static int crashLimit() {
        try {
            // The configured value is clamped to at least 1, so a setting of 0 becomes 1 and each
            // dimension still lists one sub-level before truncating. If the config is unloaded or
            // unreadable, the limit is 64.
            return ShtreimelConfig.SPEC.isLoaded()
                    ? Math.max(1, ShtreimelConfig.CRASH_SUBLEVEL_LIMIT.get())
                    : 64;
        } catch (Throwable ignored) {
            return 64;
        }
    }

    private static void appendActivePhysics(StringBuilder sb) {
        try {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.getCurrentlySteppingSystem();
            // If no stepping system is reported, or any read fails, the catch leaves this section
            // out entirely.
            String step = String.format(Locale.ROOT, "%n    dim=%s %s", system.getLevel().dimension().location(), describeStep(system));
            // The header is appended only after the step text has been built, so a failure leaves
            // no dangling header.
            sb.append("\n  active physics step:").append(step);
        } catch (Throwable ignored) {}
    }

    /** A physics system's step state, also used for the physics crash category. */
    static String describeStep(SubLevelPhysicsSystem system) {
        PhysicsConfigData config = system.getConfig();
        return String.format(Locale.ROOT, "paused=%s partial=%.3f substeps=%d solverIterations=%d",
                system.getPaused(), system.getPartialPhysicsTick(), config.substepsPerTick, config.solverIterations);
    }

    private static void appendRecentLifecycle(StringBuilder sb) {
        try {
            List<LifecycleJournal.Entry> entries = Shtreimel.instance().lifecycleJournal().recent(null, 8);
            // An empty journal adds nothing, not even the section header.
            if (entries.isEmpty()) return;
            sb.append("\n  recent lifecycle (newest first):");
            for (LifecycleJournal.Entry e : entries) {
                SubLevelDiagnostics.Snapshot s = e.snapshot();
                sb.append(String.format(Locale.ROOT,
                        "%n    %s tick=%d dim=%s uuid=%s reason=%s bodyValid=%s massValid=%s caller=%s",
                        e.action(),
                        e.serverTick(),
                        s.dimension().location(),
                        s.uuid(),
                        e.reason() == null ? "-" : e.reason(),
                        s.bodyValid(),
                        s.massValid(),
                        e.caller() == null ? "-" : e.caller()));
            }
        } catch (Throwable ignored) {}
    }

    private static void appendForceProfiles(StringBuilder sb) {
        try {
            List<ForceTelemetry.Result> profiles = Shtreimel.instance().forceTelemetry().summaries(4);
            if (profiles.isEmpty()) return;
            sb.append("\n  force profiles:");
            for (ForceTelemetry.Result profile : profiles) {
                sb.append(String.format(Locale.ROOT,
                        "%n    uuid=%s dim=%s state=%s physicsSamples=%d groups=%d",
                        profile.subLevelId(),
                        profile.dimension().location(),
                        profile.active() ? "ACTIVE" : profile.completionReason(),
                        profile.physicsSamples(),
                        profile.groups().size()));
            }
        } catch (Throwable ignored) {}
    }

}
