package dev.renlarel.shtreimel.occupancy;

import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.renlarel.shtreimel.util.SafeFiles;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples which sub-level each online player is aboard into an {@link OccupancyStore}, and keeps
 * that history in {@code <world>/shtreimel/state/occupancy.json} across restarts.
 *
 * <p>Sampling, binding and flushing run on the server thread; only periodic writes run off it.
 */
public final class OccupancyTracker {
	private static final Logger LOG = LoggerFactory.getLogger("shtreimel.occupancy");
	private static final String PERSIST_KEY = "occupancy.persist";

	private final OccupancyStore store = new OccupancyStore();
	/** The history file while bound, else null. */
	@Nullable
	private Path file;
	private long lastSampleTick = Long.MIN_VALUE;
	private long lastPersistTick = Long.MIN_VALUE;
	/** Whether the vehicle-aware lookup is still usable, and whether no lookup is left. */
	private boolean vehicleLookup = true;
	private volatile boolean degraded;

	/** Sequence of the newest snapshot handed to a write. */
	private long writeSeq;
	/** Sequence of the newest snapshot on disk; guarded by {@link #fileLock}. */
	private long writtenSeq;
	private final Object fileLock = new Object();

	public OccupancyStore store() {
		return this.store;
	}

	/** True once Sable exposed no usable boarding lookup this session; sampling has stopped. */
	public boolean degraded() {
		return this.degraded;
	}

	public void bind(MinecraftServer server) {
		this.store.setLimits(new OccupancyStore.Limits(
				configInt(ShtreimelConfig.OCCUPANCY_MAX_VISITS_PER_PLAYER, 16),
				configInt(ShtreimelConfig.OCCUPANCY_MAX_PLAYERS_PER_SUBLEVEL, 16),
				configInt(ShtreimelConfig.OCCUPANCY_MAX_TRACKED_PLAYERS, 500),
				configInt(ShtreimelConfig.OCCUPANCY_MAX_TRACKED_SUBLEVELS, 1000)));
		this.lastSampleTick = Long.MIN_VALUE;
		this.lastPersistTick = Long.MIN_VALUE;
		this.vehicleLookup = true;
		this.degraded = false;
		this.file = server.getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("state").resolve("occupancy.json");
		if (!configBool(ShtreimelConfig.OCCUPANCY_PERSIST, true) || !Files.isRegularFile(this.file)) {
			return;
		}
		try {
			this.store.replaceAll(OccupancyCodec.decode(Files.readString(this.file, StandardCharsets.UTF_8)));
		} catch (Throwable t) {
			LOG.warn("Could not read occupancy history {}: {}", this.file, t.toString());
		}
	}

	public void onServerTick(MinecraftServer server) {
		if (!configBool(ShtreimelConfig.OCCUPANCY_ENABLED, true)) {
			return;
		}
		long tick = server.getTickCount();
		if (!this.degraded && (this.lastSampleTick == Long.MIN_VALUE
				|| tick - this.lastSampleTick >= configInt(ShtreimelConfig.OCCUPANCY_SAMPLE_INTERVAL_TICKS, 10))) {
			this.lastSampleTick = tick;
			try {
				sample(server);
			} catch (Throwable t) {
				LOG.debug("Occupancy sample failed: {}", t.toString());
			}
		}
		maybePersist(tick);
	}

	/** Closes the ongoing visits, writes the history a last time and empties the store. */
	public void flushAndUnbind() {
		Path target = this.file;
		this.file = null;
		this.store.closeAll();
		if (target != null && configBool(ShtreimelConfig.OCCUPANCY_PERSIST, true)) {
			// Written here rather than submitted: a submit would be dropped while a periodic write
			// runs, and the sequence keeps that older write from landing over this one.
			write(target, OccupancyCodec.encode(this.store.allVisits()), ++this.writeSeq);
		}
		this.store.clear();
	}

	private void sample(MinecraftServer server) {
		long now = System.currentTimeMillis();
		Set<UUID> online = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			online.add(player.getUUID());
			ServerSubLevel ship = resolve(player);
			if (this.degraded) {
				// History stops at the last complete sample.
				return;
			}
			if (ship == null || ship.isRemoved()) {
				this.store.leave(player.getUUID());
				continue;
			}
			this.store.observe(player.getUUID(), player.getGameProfile().getName(), ship.getUniqueId(), ship.getName(),
					ship.getLevel().dimension().location().toString(), player.getX(), player.getY(), player.getZ(), now);
		}
		this.store.retainOnly(online);
	}

	@Nullable
	private ServerSubLevel resolve(ServerPlayer player) {
		SubLevel sub = null;
		if (this.vehicleLookup) {
			try {
				sub = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
			} catch (Throwable t) {
				// Use the plain tracking lookup from now on.
				this.vehicleLookup = false;
			}
		}
		if (!this.vehicleLookup) {
			try {
				sub = Sable.HELPER.getTrackingSubLevel(player);
			} catch (Throwable t) {
				this.degraded = true;
				LOG.warn("Sable exposes no boarding lookup ({}); occupancy sampling stops", t.toString());
				return null;
			}
		}
		return sub instanceof ServerSubLevel serverSubLevel ? serverSubLevel : null;
	}

	/** Hands a dirty store to a background write, at most once per persist interval. */
	private void maybePersist(long tick) {
		Path target = this.file;
		if (target == null || !this.store.isDirty() || OpsAsync.isInFlight(PERSIST_KEY)
				|| !configBool(ShtreimelConfig.OCCUPANCY_PERSIST, true)) {
			return;
		}
		if (this.lastPersistTick != Long.MIN_VALUE
				&& tick - this.lastPersistTick < configInt(ShtreimelConfig.OCCUPANCY_PERSIST_INTERVAL_SECONDS, 60) * 20L) {
			return;
		}
		// Encoded on this thread: the visits are the store's live instances, changed by sampling.
		String json = OccupancyCodec.encode(this.store.allVisits());
		long seq = ++this.writeSeq;
		if (OpsAsync.submit(PERSIST_KEY, () -> write(target, json, seq))) {
			this.store.clearDirty();
			this.lastPersistTick = tick;
		}
	}

	private void write(Path target, String json, long seq) {
		synchronized (this.fileLock) {
			if (seq < this.writtenSeq) {
				return;
			}
			try {
				Files.createDirectories(target.getParent());
				SafeFiles.atomicWrite(target, path -> Files.writeString(path, json, StandardCharsets.UTF_8));
				this.writtenSeq = seq;
			} catch (IOException e) {
				LOG.warn("Could not write occupancy history {}: {}", target, e.toString());
			}
		}
	}

	private static int configInt(ModConfigSpec.IntValue value, int fallback) {
		try {
			return ShtreimelConfig.SPEC.isLoaded() ? value.get() : fallback;
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	private static boolean configBool(ModConfigSpec.BooleanValue value, boolean fallback) {
		try {
			return ShtreimelConfig.SPEC.isLoaded() ? value.get() : fallback;
		} catch (Throwable ignored) {
			return fallback;
		}
	}
}
