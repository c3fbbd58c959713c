package dev.renlarel.shtreimel.guard;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who is standing <em>aboard</em> each ship, refreshed every {@value #INTERVAL_TICKS} server ticks.
 *
 * <p>Readers get a constant-cost map read instead of resolving sub-levels themselves. Boarding is
 * resolved with Sable's tracking-or-vehicle lookup, falling back to the plain tracking lookup when the
 * former is unavailable; if neither is available, sampling stops.
 */
public final class ShipOccupants {

    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.guard");

    /** Resample cadence. */
    private static final int INTERVAL_TICKS = 10;

    /** {@code sub-level id -> players aboard}. Swapped wholesale, never mutated after publication. */
    private static volatile Map<UUID, Set<UUID>> occupants = Map.of();

    /** Reverse index: {@code player -> sub-level id}. Same lifetime as {@link #occupants}. */
    private static volatile Map<UUID, UUID> boardedBy = Map.of();

    /** {@link MinecraftServer#getTickCount()} at the last sample, or {@link Long#MIN_VALUE} before any. */
    private static long lastTick = Long.MIN_VALUE;

    /** Whether the vehicle-aware lookup is still usable, and whether sampling has stood down. */
    private static boolean vehicleLookup = true;
    private static boolean disabled;

    private ShipOccupants() {
    }

    /** Players standing aboard {@code ship} as of the last sample. Never {@code null}. */
    public static Collection<UUID> of(@Nullable UUID ship) {
        if (ship == null) {
            return List.of();
        }
        Set<UUID> players = occupants.get(ship);
        // This is the snapshot's own set, not a copy; changing it would change what every reader
        // sees.
        return players == null ? List.of() : players;
    }

    /** The ship {@code player} is standing on as of the last sample, or {@code null}. */
    @Nullable
    public static UUID shipOf(UUID player) {
        return boardedBy.get(player);
    }

    /** Drops the snapshot and resets the lookup state. */
    public static void clear() {
        // After a clear the next tick samples at once and tries the vehicle lookup again.
        occupants = Map.of();
        boardedBy = Map.of();
        lastTick = Long.MIN_VALUE;
        vehicleLookup = true;
        disabled = false;
    }

    /** Re-samples when {@value #INTERVAL_TICKS} ticks have passed. Cheap to call every tick. */
    public static void onServerTick(MinecraftServer server) {
        // Once sampling has stood down, it stays down until clear().
        if (disabled || !GuardSettings.enabled) {
            return;
        }
        long tick = server.getTickCount();
        // The first call always samples; after that, samples come every 10 ticks, for example at
        // 110 after 100.
        if (lastTick != Long.MIN_VALUE && tick - lastTick < INTERVAL_TICKS) {
            return;
        }
        // The tick is recorded before sampling, so a failing sample waits a full interval instead
        // of retrying every tick.
        lastTick = tick;
        try {
            sample(server);
        } catch (Throwable t) {
            LOG.debug("Ship occupant sample failed: {}", t.toString());
        }
    }

    private static void sample(MinecraftServer server) {
        // Players not aboard any ship appear in neither map.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Map<UUID, Set<UUID>> nextOccupants = new HashMap<>();
        Map<UUID, UUID> nextBoarded = new HashMap<>();
        for (ServerPlayer player : players) {
            ServerSubLevel ship = resolve(player);
            if (ship == null || ship.isRemoved()) {
                continue;
            }
            nextOccupants.computeIfAbsent(ship.getUniqueId(), k -> new LinkedHashSet<>())
                    .add(player.getUUID());
            nextBoarded.put(player.getUUID(), ship.getUniqueId());
            // A failed adoption only skips adoption; the player still counts as aboard.
            if (GuardSettings.adoptOwnerless) {
                try {
                    ClaimGuard.maybeAdopt(player, ship);
                } catch (Throwable t) {
                    LOG.debug("Ship adoption check failed: {}", t.toString());
                }
            }
        }
        // Single volatile writes: readers see a complete snapshot, never a half-built one.
        occupants = nextOccupants;
        // The two maps are published one after the other. A reader between these writes can see
        // the new occupant map with the previous reverse index.
        boardedBy = nextBoarded;
    }

    @Nullable
    private static ServerSubLevel resolve(ServerPlayer player) {
        SubLevel sub = null;
        // After one failure the vehicle lookup stays off until clear().
        if (vehicleLookup) {
            try {
                sub = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
            } catch (Throwable t) {
                // Use the plain tracking lookup from now on.
                vehicleLookup = false;
            }
        }
        // This also runs in the same call right after the vehicle lookup fails, so that player
        // still resolves this time.
        if (!vehicleLookup) {
            try {
                sub = Sable.HELPER.getTrackingSubLevel(player);
            } catch (Throwable t) {
                // No lookup works: stand down rather than loop on the error.
                disabled = true;
                LOG.warn("Sable exposes no boarding lookup ({}); ship occupants cannot lend claim trust",
                        t.toString());
                return null;
            }
        }
        return sub instanceof ServerSubLevel serverShip ? serverShip : null;
    }
}
