/*
 * Wires server-side sub-level diagnostics into the game. The constructor registers the server
 * config, subscribes instance methods to NeoForge and Sable physics events, and installs a
 * crash-report header. One instance owns the shared registry, slice timer, audit log, lag
 * detector, pre-removal scanner and autotuner, and other code reaches them through the static
 * instance() accessor. Each physics tick is bracketed by start and stop timing calls. Each server
 * post-tick flushes the timer, then drives the detector, scanner, autotuner, watch updates and
 * scheduled snapshots in that order. Server stop stops the audit log and clears the rest so a
 * later start begins empty.
 */
package dev.renlarel.shtreimel;

import com.mojang.logging.LogUtils;

import dev.renlarel.shtreimel.command.ShtreimelCommand;
import dev.renlarel.shtreimel.command.TpCommand;
import dev.renlarel.shtreimel.command.WatchCommand;
import dev.renlarel.shtreimel.crash.ActiveContraptionScope;
import dev.renlarel.shtreimel.crash.CrashSnapshot;
import dev.renlarel.shtreimel.diagnostics.LagAutotuner;
import dev.renlarel.shtreimel.diagnostics.LagDetector;
import dev.renlarel.shtreimel.diagnostics.LifecycleObserver;
import dev.renlarel.shtreimel.diagnostics.PreRemovalScanner;
import dev.renlarel.shtreimel.diagnostics.SnapshotWriter;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.diagnostics.SubLevelTickTimer;
import dev.renlarel.shtreimel.filter.AuditEvents;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.CrashReportCallables;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;

@Mod(Shtreimel.MOD_ID)
public final class Shtreimel {
    public static final String MOD_ID = "shtreimel";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Assigned by the constructor and never reset, so it stays null only before construction, and
     * instance() throws in that case rather than handing out null.
     */
    private static Shtreimel instance;

    private final SubLevelRegistry registry = new SubLevelRegistry();
    private final SubLevelTickTimer sliceTimer = new SubLevelTickTimer();
    private final AuditEvents auditLog = new AuditEvents();
    private final LagDetector lagDetector = new LagDetector();
    private final PreRemovalScanner preRemovalScanner = new PreRemovalScanner();
    private final LagAutotuner lagAutotuner = new LagAutotuner();

    public LagAutotuner lagAutotuner() {
        return lagAutotuner;
    }

    /**
     * Game time of the last scheduled snapshot. -1 means no baseline yet, so the first eligible
     * tick only records a start time instead of dumping.
     */
    private long lastSnapshotTick = -1L;

    public Shtreimel(final ModContainer container, final IEventBus bus) {
        instance = this;

        container.registerConfig(ModConfig.Type.SERVER, ShtreimelConfig.SPEC);

        final IEventBus forgeBus = NeoForge.EVENT_BUS;
        forgeBus.addListener(this::onSubLevelContainerReady);
        forgeBus.addListener(this::onPrePhysicsTick);
        forgeBus.addListener(this::onPostPhysicsTick);
        forgeBus.addListener(this::onServerTick);
        forgeBus.addListener(this::onServerStarted);
        forgeBus.addListener(this::onServerStopping);
        forgeBus.addListener(this::onRegisterCommands);
        forgeBus.addListener(this::onPermissionGather);

        // The supplier runs while a crash report is being built, possibly before the config is
        // loaded. An unloaded spec or an explicit false gives an empty header. An exception while
        // reading the config is swallowed and falls through to building the snapshot, so a failed
        // read neither suppresses the header nor throws inside crash reporting.
        CrashReportCallables.registerHeader(() -> {
            try {
                if (!ShtreimelConfig.SPEC.isLoaded() || Boolean.FALSE.equals(ShtreimelConfig.CRASH_HEADER_ENABLED.get())) {
                    return "";
                }
            } catch (final Throwable ignored) {
            }
            return CrashSnapshot.buildSnapshot(registry, sliceTimer);
        });

        LOGGER.info("Shtreimel loaded. Server-only; no client features registered.");
    }

    public static Shtreimel instance() {
        if (instance == null) {
            throw new IllegalStateException("Shtreimel accessed before construction.");
        }
        return instance;
    }

    public SubLevelRegistry registry() {
        return registry;
    }

    public SubLevelTickTimer sliceTimer() {
        return sliceTimer;
    }

    public AuditEvents auditLog() {
        return auditLog;
    }

    /**
     * Only server-side containers are handled. The observer is attached and the level registered
     * before syncPoses runs, so syncPoses is handed a registry that already contains this level.
     */
    private void onSubLevelContainerReady(final ForgeSableSubLevelContainerReadyEvent event) {
        if (event.getContainer() instanceof final ServerSubLevelContainer container) {
            container.addObserver(new LifecycleObserver(event.getLevel().dimension()));
            registry.register(event.getLevel(), container);
            LOGGER.info("Shtreimel bound observer to dimension {}", event.getLevel().dimension().location());
            dev.renlarel.shtreimel.freeze.FreezeManager.syncPoses(event.getLevel().dimension(), registry);
        }
    }

    /**
     * startTiming runs before reapplyPins, so whatever the timer measures between here and
     * stopTiming in the post-physics handler includes the pin reapplication.
     */
    private void onPrePhysicsTick(final ForgeSablePrePhysicsTickEvent event) {
        sliceTimer.startTiming(event.getPhysicsSystem());
        dev.renlarel.shtreimel.freeze.FreezeManager.reapplyPins(event.getPhysicsSystem());
    }

    private void onPostPhysicsTick(final ForgeSablePostPhysicsTickEvent event) {
        sliceTimer.stopTiming(event.getPhysicsSystem());
    }

    /**
     * Runs after each server tick's work. flush precedes the lag detector and autotuner, which
     * both take sliceTimer, so they read it after this tick's flush. The snapshot dump runs last.
     */
    private void onServerTick(final ServerTickEvent.Post post) {
        ActiveContraptionScope.exit();
        sliceTimer.flush();
        lagDetector.checkForLag(post.getServer(), registry, sliceTimer);
        preRemovalScanner.scan(registry);
        lagAutotuner.record(sliceTimer);
        WatchCommand.onServerTick(post.getServer());
        dumpScheduledSnapshot(post);
    }

    /**
     * Any exception is logged and swallowed, so a snapshot failure never propagates out of the
     * server tick handler.
     */
    private void dumpScheduledSnapshot(final ServerTickEvent.Post post) {
        try {
            if (!ShtreimelConfig.SPEC.isLoaded()) {
                return;
            }
            final int intervalSeconds = ShtreimelConfig.SNAPSHOT_INTERVAL_SECONDS.get();
            // A non-positive interval disables snapshots and drops the baseline. Re-enabling then
            // starts a fresh interval instead of dumping at once against a stale tick.
            if (intervalSeconds <= 0) {
                lastSnapshotTick = -1L;
                return;
            }
            final MinecraftServer server = post.getServer();
            final ServerLevel overworld = server.overworld();
            if (overworld == null) {
                return;
            }
            final long nowTick = overworld.getGameTime();
            // Seconds convert to ticks at 20 per second, and the long literal keeps the product in
            // long arithmetic. Example: 300 seconds gives 6000 ticks, so with a baseline at game
            // time 1000 the next dump happens at game time 7000 or later.
            final long intervalTicks = intervalSeconds * 20L;
            // The first tick after enabling only sets the baseline, so the first dump comes one
            // full interval later.
            if (lastSnapshotTick < 0L) {
                lastSnapshotTick = nowTick;
                return;
            }
            if (nowTick - lastSnapshotTick < intervalTicks) {
                return;
            }
            // The baseline moves before the dump, so the next interval is measured from this tick
            // even if the dump throws.
            lastSnapshotTick = nowTick;
            SnapshotWriter.dumpSnapshot(server, registry, sliceTimer, ShtreimelConfig.CRASH_SUBLEVEL_LIMIT.get());
            SnapshotWriter.prune(server, ShtreimelConfig.SNAPSHOT_KEEP_COUNT.get());
        } catch (final Throwable t) {
            LOGGER.warn("Scheduled snapshot dump failed (will retry next tick boundary)", t);
        }
    }

    /**
     * Each component bound here receives the server. onServerStopping undoes them with unbind,
     * clear and stop.
     */
    private void onServerStarted(final ServerStartedEvent event) {
        auditLog.start(event.getServer());
        dev.renlarel.shtreimel.runtime.DimensionConfig.bind(event.getServer());
        dev.renlarel.shtreimel.freeze.FreezeManager.onServerStarting(event.getServer());
    }

    /**
     * Clears every held component and the static command state, and resets the snapshot baseline,
     * so nothing from this server run leaks into a later start in the same process.
     */
    private void onServerStopping(final ServerStoppingEvent event) {
        auditLog.stop();
        lastSnapshotTick = -1L;
        registry.clear();
        sliceTimer.clear();
        lagDetector.reset();
        preRemovalScanner.clear();
        lagAutotuner.clear();
        TpCommand.clearHistory();
        WatchCommand.clear();
        dev.renlarel.shtreimel.runtime.DimensionConfig.unbind();
        dev.renlarel.shtreimel.freeze.FreezeManager.clear();
        dev.renlarel.shtreimel.diagnostics.SnapshotWriter.shutdown();
    }

    private void onRegisterCommands(final RegisterCommandsEvent event) {
        ShtreimelCommand.register(event.getDispatcher());
    }

    private void onPermissionGather(final PermissionGatherEvent.Nodes event) {
        ShtreimelPermissions.register(event);
    }
}
