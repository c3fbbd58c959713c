/*
 * Builds a plain-text crash-report section describing Sable physics state at the moment of a
 * crash. buildSnapshot first prints the calling thread's contraption frame from
 * ActiveContraptionScope. It then filters registry containers down to non-idle dimensions using
 * the tick timer's stats, and walks that filtered map three times: a per-dimension timing table, a
 * capped list of sub-levels, and storage path hints found by reflection. The helpers catch their
 * own failures and return fallbacks, so one bad sub-level or unreadable field costs one line. The
 * outer catch turns any other failure into a short note.
 */
package dev.renlarel.shtreimel.crash;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.diagnostics.SubLevelTickTimer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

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

import org.joml.Vector3dc;

/**
 * Crash-report text snapshot: active Sable physics dimensions with timing, loaded
 * ServerSubLevels and storage path hints.
 *
 * <p>Each probe is wrapped in {@code try/catch(Throwable)} so a failure here never breaks
 * the crash report.
 */
public final class CrashSnapshot {
    private CrashSnapshot() {}

    /**
     * Renders the snapshot of the sub-level registry.
     *
     * @param registry sub-level container registry
     * @param timer per-dimension EWMA tick-cost tracker
     * @return formatted dimension table + sub-level dump, or a short failure note
     */
    public static String buildSnapshot(SubLevelRegistry registry, SubLevelTickTimer timer) {
        // Every exit path returns a string with the same header, so the caller never has to handle
        // an exception from here.
        try {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("\n-- Shtreimel snapshot --");

            // Active contraption context of the current thread, if any
            ActiveContraptionScope.Frame ctx = ActiveContraptionScope.snapshot();
            // The frame is per-thread, so a crash on another thread, or after exit() was called,
            // prints nothing here.
            if (ctx != null) {
                sb.append("\n  currently processing contraption:");
                sb.append("\n    ").append(ctx.render());
            }

            // Physics dimensions — skip idle ones (0 sub-levels + no timing samples).
            Map<ResourceKey<Level>, ServerSubLevelContainer> all = registry.getContainers();
            // LinkedHashMap keeps the registry's iteration order, so the table, the sub-level list
            // and the storage hints all list dimensions in the same order.
            Map<ResourceKey<Level>, ServerSubLevelContainer> containers = new LinkedHashMap<>();
            for (var e : all.entrySet()) {
                SubLevelTickTimer.TimingStats probe = timer.getStats(e.getKey());
                boolean hasLoaded = e.getValue().getLoadedCount() > 0;
                // A dimension is kept if it has loaded sub-levels or at least one timing sample;
                // for example, 0 loaded with null stats is dropped, while 0 loaded with 5 samples
                // is kept and shows loaded=0.
                boolean hasTiming = probe != null && probe.getSampleCount() > 0;
                if (hasLoaded || hasTiming) containers.put(e.getKey(), e.getValue());
            }
            // For example, 4 registered dimensions with 1 kept gives 3, printed as "+3 idle
            // dimensions".
            int skipped = all.size() - containers.size();

            sb.append("\n  physics:");
            if (containers.isEmpty()) {
                sb.append("\n    (no active Sable dimensions)");
            }

            for (ResourceKey<Level> key : containers.keySet()) {
                SubLevelTickTimer.TimingStats st = timer.getStats(key);
                // Missing stats print as zeros instead of failing the row.
                sb.append(String.format(Locale.ROOT,
                    "\n    %s    loaded=%d  ewma=%.3fms  max60=%.3fms  samples=%d",
                    key.location(),
                    containers.get(key).getLoadedCount(),
                    st == null ? 0.0 : st.getEwmaMs(),
                    st == null ? 0.0 : st.getMaxMs(),
                    st == null ? 0L : st.getSampleCount()));
            }
            if (skipped > 0) {
                sb.append(String.format(Locale.ROOT,
                    "%n    (+%d idle dimension%s with no samples and no sub-levels)",
                    skipped, skipped == 1 ? "" : "s"));
            }

            // Only kept containers are summed; the dropped ones have zero loaded sub-levels
            // anyway.
            int total = 0;
            for (ServerSubLevelContainer c : containers.values()) total += c.getLoadedCount();
            sb.append(String.format(Locale.ROOT, "%n  sub-levels (%d total):", total));

            // The configured limit is clamped to at least 1, so a setting of 0 or below still
            // shows one sub-level per dimension.
            int limit = Math.max(1, ShtreimelConfig.CRASH_SUBLEVEL_LIMIT.get());
            for (var e : containers.entrySet()) {
                ResourceKey<Level> dim = e.getKey();
                // Dimensions kept only because they have timing samples have nothing to list.
                if (e.getValue().getLoadedCount() == 0) continue;
                int shown = 0;
                for (ServerSubLevel sl : (List<ServerSubLevel>) (List) e.getValue().getAllSubLevels()) {
                    // For example, with limit 3 and 10 loaded, three lines are printed, then a
                    // marker with remaining=7 and limit=3.
                    if (shown >= limit) {
                        sb.append(String.format(Locale.ROOT,
                            "%n    [%s] ... (truncated; remaining=%d, limit=%d)",
                            dim.location(),
                            e.getValue().getLoadedCount() - shown,
                            limit));
                        break;
                    }
                    // appendSubLevel catches its own errors, so a failing sub-level leaves a
                    // failure line and the loop goes on.
                    appendSubLevel(sb, dim, sl);
                    shown++;
                }
            }

            // Storage hints — only for dimensions with loaded sub-levels.
            boolean anyContainerWalked = false;
            // The storage-hints header is printed only when at least one kept dimension has loaded
            // sub-levels.
            for (ServerSubLevelContainer c : containers.values()) {
                if (c.getLoadedCount() > 0) { anyContainerWalked = true; break; }
            }
            if (anyContainerWalked) {
                sb.append("\n  storage hints:");
                // The file id is resolved once and reused for every dimension.
                String fileId = occupancyFileId();
                for (var e : containers.entrySet()) {
                    if (e.getValue().getLoadedCount() == 0) continue;
                    // A null return here means the reflective read failed for any reason, which
                    // selects the "unavailable" branch.
                    File dataFolder = getDataFolder(e.getValue().getLevel());
                    if (dataFolder != null) {
                        sb.append(String.format(Locale.ROOT,
                            "%n    [%s] saved-data: %s",
                            e.getKey().location(),
                            new File(dataFolder, fileId + ".dat")));
                        // sub-level chunk files: "sublevels" beside the data folder
                        File worldDir = dataFolder.getParentFile();
                        // The chunk directory is taken to be "sublevels" beside the data folder; a
                        // data folder without a parent omits this line.
                        if (worldDir != null) {
                            sb.append(String.format(Locale.ROOT,
                                "%n    [%s] sub-level chunks: %s",
                                e.getKey().location(),
                            new File(worldDir, "sublevels")));
                        }
                    } else {
                        sb.append(String.format(Locale.ROOT,
                            "%n    [%s] saved-data path unavailable (DimensionDataStorage.dataFolder unreachable)",
                            e.getKey().location()));
                    }
                }
            }

            // The trailing newline separates this section from whatever the crash report appends
            // next.
            sb.append('\n');
            return sb.toString();
        } catch (Throwable t) {
            return "\n-- Shtreimel snapshot --\n  (failed to render: " + t + ")\n";
        }
    }

    /** Reads Sable's SubLevelOccupancySavedData.FILE_ID reflectively, with a fallback. */
    private static String occupancyFileId() {
        // The class is loaded by name and its public static FILE_ID read; a missing class or
        // field, a non-string value or an empty string all yield the same default name.
        try {
            Class<?> occ = Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelOccupancySavedData");
            Field field = occ.getField("FILE_ID");
            Object v = field.get(null);
            return (v instanceof String s && !s.isEmpty()) ? s : "sable_sub_level_occupancy";
        } catch (Throwable ignored) {
            return "sable_sub_level_occupancy";
        }
    }

    /**
     * Reads the {@code dataFolder} field of the level's {@link DimensionDataStorage}
     * reflectively; {@code null} if it cannot be read.
     */
    private static File getDataFolder(ServerLevel level) {
        try {
            Object storage = level.getChunkSource().getDataStorage();
            // A missing field or denied access throws inside this try and returns null instead of
            // an exception.
            Field f = DimensionDataStorage.class.getDeclaredField("dataFolder");
            f.setAccessible(true);
            Object v = f.get(storage);
            return (v instanceof File dir) ? dir : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes one line per sub-level: dimension tag, uuid, quoted name or <unnamed>, plot x/z, pose
     * position and bounding-box extents.
     */
    private static void appendSubLevel(StringBuilder sb, ResourceKey<Level> dim, ServerSubLevel sl) {
        try {
            Vector3dc p = sl.logicalPose().position();
            BoundingBox3dc bb = sl.boundingBox();

            // The bb values are sizes, computed as max minus min per axis; for example, minX 2.0
            // and maxX 7.5 print as 5.5.
            sb.append(String.format(Locale.ROOT,
                "%n    [%s] uuid=%s name=%s plot=(%d,%d) center=(%.2f,%.2f,%.2f) bb=%.1fx%.1fx%.1f",
                dim.location(),
                sl.getUniqueId(),
                sl.getName() == null ? "<unnamed>" : "\"" + sl.getName() + "\"",
                sl.getPlot().plotPos.x,
                sl.getPlot().plotPos.z,
                p.x(), p.y(), p.z(),
                bb.maxX() - bb.minX(), bb.maxY() - bb.minY(), bb.maxZ() - bb.minZ()));
        } catch (Throwable t) {
            // The failure line keeps the dimension tag, so the truncation count for that dimension
            // still counts this entry.
            sb.append("\n    [").append(dim.location())
              .append("] (sub-level render failed: ").append(t).append(')');
        }
    }
}
