package dev.renlarel.shtreimel.crash;

import dev.renlarel.shtreimel.observability.SubLevelDiagnostics;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;

import net.minecraft.CrashReportCategory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Fills the crash-report category of a failing physics step with the stepping system's details:
 * its dimension, its step state and its loaded sub-levels.
 */
public final class PhysicsCrashEnricher {
    private PhysicsCrashEnricher() {}

    /**
     * Runs while a crash report is being built, so each detail stands on its own and a failing
     * capture is recorded instead of thrown.
     */
    public static void enrich(CrashReportCategory category, SubLevelPhysicsSystem system) {
        ResourceKey<Level> dim = system.getLevel().dimension();
        category.setDetail("Shtreimel dimension", dim.location());
        category.setDetail("Shtreimel step", CrashHeader.describeStep(system));

        ServerSubLevelContainer container = SubLevelContainer.getContainer(system.getLevel());
        List<ServerSubLevel> subs = container.getAllSubLevels();
        // The same per-dimension limit as the crash header; the details name how many were left out.
        int limit = Math.min(subs.size(), CrashHeader.crashLimit());
        // For example, with 40 sub-levels and a limit of 25 this reads "40 (first 25 listed)".
        category.setDetail("Shtreimel sub-levels", subs.size() + (limit < subs.size() ? " (first " + limit + " listed)" : ""));
        for (int i = 0; i < limit; i++) {
            String value;
            // Each sub-level is captured under its own guard, so one bad entry does not stop the rest.
            try {
                value = CrashHeader.describe(SubLevelDiagnostics.capture(dim, container, subs.get(i), false));
            } catch (Throwable t) {
                value = "(capture failed: " + t + ")";
            }
            // The index keeps each detail name distinct, so no entry replaces another.
            category.setDetail("Shtreimel sub-level " + i, value);
        }
    }
}
