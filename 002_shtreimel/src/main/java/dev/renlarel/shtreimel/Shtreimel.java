/*
 * Acts as the single hub for a mod built on Sable sub-levels: one instance, created by initialize,
 * owns the registry, slice timer, audit log, lag detectors, telemetry, lifecycle journal and
 * occupancy tracker, and hands them out through accessors. Loader callbacks drive it. Container
 * readiness binds the registry, the pre- and post-physics hooks bracket each physics slice, each
 * server tick fans out to detectors and guards and may write a snapshot, and server start and stop
 * bind and then clear the shared state. Sub-level add and remove callbacks pass through
 * publishAdded and publishRemoved, which journal server sub-levels before forwarding to the
 * platform. initialize must run before instance() is called.
 */
package dev.renlarel.shtreimel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import dev.renlarel.shtreimel.audit.AuditLog;
import dev.renlarel.shtreimel.command.ShtreimelCommand;
import dev.renlarel.shtreimel.command.TpCommand;
import dev.renlarel.shtreimel.command.WatchCommand;
import dev.renlarel.shtreimel.crash.ActiveContraptionScope;
import dev.renlarel.shtreimel.crash.CrashHeader;
import dev.renlarel.shtreimel.freeze.FrozenSubLevels;
import dev.renlarel.shtreimel.guard.ClaimGuard;
import dev.renlarel.shtreimel.guard.GuardHooks;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.observability.ForceTelemetry;
import dev.renlarel.shtreimel.observability.LagAutotuner;
import dev.renlarel.shtreimel.observability.LagHeatDetector;
import dev.renlarel.shtreimel.observability.LifecycleJournal;
import dev.renlarel.shtreimel.observability.PhysicsSliceTimer;
import dev.renlarel.shtreimel.observability.SnapshotWriter;
import dev.renlarel.shtreimel.observability.SubLevelDiagnostics;
import dev.renlarel.shtreimel.observability.SubLevelLifecycleObserver;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.occupancy.OccupancyTracker;
import dev.renlarel.shtreimel.platform.ShtreimelPlatform;
import dev.renlarel.shtreimel.safety.ShipSafetyGovernor;
import dev.renlarel.shtreimel.util.DimensionConfigResolver;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

public final class Shtreimel {

    public static final String MOD_ID = "shtreimel";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile so instance() can read without locking while initialize writes under synchronized;
     * a reader sees either null or the fully built object.
     */
    private static volatile Shtreimel instance;

    private final ShtreimelPlatform platform;
    private final SubLevelRegistry registry = new SubLevelRegistry();
    private final PhysicsSliceTimer sliceTimer = new PhysicsSliceTimer();
    private final AuditLog auditLog = new AuditLog();
    private final LagHeatDetector heatDetector = new LagHeatDetector();
    private final LagAutotuner lagAutotuner = new LagAutotuner();
    private final ForceTelemetry forceTelemetry = new ForceTelemetry();
    private final LifecycleJournal lifecycleJournal = new LifecycleJournal();
    private final OccupancyTracker occupancy = new OccupancyTracker();
    /**
     * A value of -1 means no baseline yet, so the next scheduled check only records the current
     * game time instead of dumping.
     */
    private long lastSnapshotTick = -1;

    private Shtreimel(ShtreimelPlatform platform) {
        this.platform = platform;
    }

    /**
     * Idempotent: a later call returns the existing instance and ignores its platform argument.
     * The field is set before the config and crash header are registered, so if either call
     * throws, a retry returns the instance without registering again.
     */
    public static synchronized Shtreimel initialize(ShtreimelPlatform platform) {
        if (instance != null) {
            return instance;
        }
        Shtreimel created = new Shtreimel(platform);
        instance = created;
        platform.registerConfig(ShtreimelConfig.SPEC);
        // The supplier captures created rather than reading the static field, and renders from the
        // live registry and slice timer when it is invoked.
        platform.registerCrashHeader(() -> CrashHeader.render(created.registry, created.sliceTimer));
        LOGGER.info("Shtreimel {} initialized on {} with Sable {}",
                platform.modVersion(), platform.loaderName(), platform.sableVersion());
        return created;
    }

    public static Shtreimel instance() {
        // Reads the volatile field once into a local so the null check and the returned value are
        // the same read.
        Shtreimel value = instance;
        if (value == null) {
            throw new IllegalStateException("Shtreimel accessed before loader initialization");
        }
        return value;
    }

    public ShtreimelPlatform platform() {
        return platform;
    }

    public SubLevelRegistry registry() {
        return registry;
    }

    public PhysicsSliceTimer sliceTimer() {
        return sliceTimer;
    }

    public AuditLog auditLog() {
        return auditLog;
    }

    public LagAutotuner lagAutotuner() {
        return lagAutotuner;
    }

    public ForceTelemetry forceTelemetry() {
        return forceTelemetry;
    }

    public LifecycleJournal lifecycleJournal() {
        return lifecycleJournal;
    }

    public OccupancyTracker occupancy() {
        return occupancy;
    }

    public void onContainerReady(Level level, SubLevelContainer container) {
        // Only server containers are bound; any other container is ignored without a log line.
        if (container instanceof ServerSubLevelContainer serverContainer) {
            serverContainer.addObserver(new SubLevelLifecycleObserver(level.dimension()));
            registry.bind(level, serverContainer);
            // FrozenSubLevels is handed the registry only after it has been bound to this level's
            // container.
            FrozenSubLevels.onContainerReady(level.dimension(), registry);
            LOGGER.info("Shtreimel bound to Sable container in {}", level.dimension().location());
        }
    }

    public void onPrePhysics(SubLevelPhysicsSystem physicsSystem) {
        // Because markStart runs before the freeze, safety and telemetry hooks, their time falls
        // inside the slice that markEnd closes in onPostPhysics.
        sliceTimer.markStart(physicsSystem);
        FrozenSubLevels.onPrePhysicsTick(physicsSystem);
        ShipSafetyGovernor.onPrePhysicsTick(physicsSystem);
        forceTelemetry.sample(physicsSystem);
    }

    public void onPostPhysics(SubLevelPhysicsSystem physicsSystem) {
        sliceTimer.markEnd(physicsSystem);
    }

    public void onServerTick(net.minecraft.server.MinecraftServer server) {
        ActiveContraptionScope.exit();
        // The slice timer is advanced before the heat detector and autotuner, which both receive
        // it later in the same tick.
        sliceTimer.onServerTick();
        heatDetector.onServerTick(server, registry, sliceTimer);
        lagAutotuner.onServerTick(sliceTimer);
        forceTelemetry.onServerTick(server, registry);
        occupancy.onServerTick(server);
        ClaimGuard.onServerTick(server);
        WatchCommand.onServerTick(server);
        // Runs last, after every other per-tick hook.
        maybeWriteScheduledSnapshot(server);
    }

    public void onServerStarted(net.minecraft.server.MinecraftServer server) {
        auditLog.openForServer(server);
        // Settings are refreshed before logGuardHooks, which reads GuardSettings.enabled to decide
        // whether to check or just drain probes.
        GuardSettings.refresh();
        ClaimProviders.bind(platform);
        ClaimGuard.bind(server);
        logGuardHooks();
        DimensionConfigResolver.bind(server);
        FrozenSubLevels.bind(server);
        occupancy.bind(server);
    }

    /**
     * Self-checks the guard's intercept targets once per server start. Results land in the
     * regular log; a missing hook additionally logs a warning naming the unprotected targets.
     */
    private void logGuardHooks() {
        // When the guard is disabled, pending probes are drained rather than checked, and no hook
        // summary is logged.
        if (!GuardSettings.enabled) {
            GuardHooks.drainProbes();
            return;
        }
        try {
            List<GuardHooks.Result> results = GuardHooks.check(platform);
            List<String> missing = new ArrayList<>();
            for (GuardHooks.Result result : results) {
                // Only MISSING results count as unprotected; every other status appears in the
                // summary alone.
                if (result.status() == GuardHooks.Status.MISSING) {
                    missing.add(result.hook().label());
                }
            }
            if (missing.isEmpty()) {
                LOGGER.info("Shtreimel claim guard hooks: {}", GuardHooks.summary(results));
            } else {
                LOGGER.warn("Shtreimel claim guard hooks: {}. Not protected: {}. "
                                + "A mod update probably renamed these targets; see /shtreimel guard hooks",
                        GuardHooks.summary(results), String.join(", ", missing));
            }
        } catch (Throwable t) {
            LOGGER.warn("Shtreimel could not self-check its claim guard hooks", t);
        }
    }

    public void onServerStopping(net.minecraft.server.MinecraftServer server) {
        ClaimGuard.unbind();
        ClaimProviders.unbind();
        ShipSafetyGovernor.clear();
        // Occupancy is flushed before the audit log is closed.
        occupancy.flushAndUnbind();
        auditLog.close();
        // Telemetry is cleared while the registry is still bound; registry.unbindAll follows.
        forceTelemetry.clear(registry);
        registry.unbindAll();
        sliceTimer.clear();
        heatDetector.clear();
        lagAutotuner.clear();
        lifecycleJournal.clear();
        TpCommand.clearHistory();
        WatchCommand.clear();
        DimensionConfigResolver.unbind();
        FrozenSubLevels.unbind();
        SnapshotWriter.shutdown();
        // Resetting to -1 makes the next server start take a fresh baseline instead of comparing
        // against the previous world's game time.
        lastSnapshotTick = -1;
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        ShtreimelCommand.register(dispatcher);
    }

    /**
     * Dumps and prunes snapshots once per configured interval, timed by the overworld's game
     * clock. Config values are read live so the interval can be tuned without a restart. A
     * failure is logged and retried at the next interval.
     */
    private void maybeWriteScheduledSnapshot(net.minecraft.server.MinecraftServer server) {
        try {
            // Before the config is loaded, the interval and limits are not read at all.
            if (!ShtreimelConfig.SPEC.isLoaded()) {
                return;
            }
            int seconds = ShtreimelConfig.SNAPSHOT_INTERVAL_SECONDS.get();
            // Zero or a negative value disables snapshots. The baseline is dropped so that
            // re-enabling waits a full interval rather than dumping at once.
            if (seconds <= 0) {
                lastSnapshotTick = -1;
                return;
            }
            net.minecraft.world.level.Level overworld = server.overworld();
            if (overworld == null) {
                return;
            }
            long now = overworld.getGameTime();
            // Multiplies in long at 20 ticks per second; for example, 300 seconds gives 6000
            // ticks.
            long intervalTicks = seconds * 20L;
            if (lastSnapshotTick < 0) {
                lastSnapshotTick = now;
                return;
            }
            // With a baseline of 1000 and a 6000-tick interval, ticks up to 6999 return here and
            // tick 7000 dumps.
            if (now - lastSnapshotTick < intervalTicks) {
                return;
            }
            // The baseline moves before the dump, so a dump that throws is not retried until the
            // next full interval.
            lastSnapshotTick = now;
            SnapshotWriter.dump(server, registry, sliceTimer,
                    ShtreimelConfig.SNAPSHOT_SUBLEVEL_LIMIT.get());
            // Pruning follows the dump, so the snapshot just written counts toward the kept total.
            SnapshotWriter.prune(server, ShtreimelConfig.SNAPSHOT_KEEP_COUNT.get());
        } catch (Throwable t) {
            LOGGER.warn("Scheduled snapshot dump failed; it will retry at the next interval", t);
        }
    }

    /**
     * Raw observer callbacks first feed the lifecycle journal and only then the platform API.
     */
    public void publishAdded(net.minecraft.resources.ResourceKey<Level> dimension, SubLevel subLevel) {
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            // A journaling failure is logged only at debug level and does not stop the platform
            // from being notified.
            try {
                lifecycleJournal.recordAdded(dimension, serverSubLevel);
            } catch (Throwable t) {
                LOGGER.debug("Could not journal sub-level addition {}", serverSubLevel, t);
            }
        }
        platform.publishAdded(dimension, subLevel);
    }

    public void publishRemoved(net.minecraft.resources.ResourceKey<Level> dimension,
                               SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            try {
                // The journal entry supplies both the diagnostic snapshot and the caller and
                // timestamp used in the audit record.
                LifecycleJournal.Entry entry = lifecycleJournal.recordRemoved(
                        dimension, serverSubLevel, reason);
                SubLevelDiagnostics.Snapshot snapshot = entry.snapshot();
                auditLog.record(new AuditLog.AuditRecord(
                        "lifecycle.remove:" + reason.name().toLowerCase(java.util.Locale.ROOT), "ok",
                        // The removal callback is fired by Sable itself; there is no player.
                        entry.caller() == null ? "system" : "system[" + entry.caller() + "]",
                        dimension, snapshot.uuid(), snapshot.name(), snapshot.plotX(),
                        snapshot.plotZ(), snapshot.centerX(), snapshot.centerY(),
                        snapshot.centerZ(), snapshot.bbMinX(), snapshot.bbMinY(),
                        snapshot.bbMinZ(), snapshot.bbMaxX(), snapshot.bbMaxY(),
                        snapshot.bbMaxZ(), entry.timestamp()));
                // Only REMOVED is treated as permanent and clears freeze state for that UUID;
                // every other reason leaves it in place.
                if (reason == SubLevelRemovalReason.REMOVED) {
                    FrozenSubLevels.onPermanentRemoval(snapshot.uuid());
                }
            } catch (Throwable t) {
                // Any failure in journaling, auditing or freeze cleanup is logged as a warning,
                // and the platform is still notified below.
                LOGGER.warn("Could not capture exact removal diagnostics for {}", serverSubLevel, t);
            }
        }
        // Forwarded for every sub-level, server or not, whether or not the diagnostics above
        // succeeded.
        platform.publishRemoved(dimension, subLevel, reason);
    }
}
