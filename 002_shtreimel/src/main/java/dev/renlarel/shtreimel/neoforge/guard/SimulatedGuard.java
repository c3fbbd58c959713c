package dev.renlarel.shtreimel.neoforge.guard;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Last-clicker attribution for Simulated's physics assembler: remembers which player triggered an
 * assembler at which position and tick, so the assembly can be attributed to that player.
 */
public final class SimulatedGuard {
    private SimulatedGuard() {}

    /**
     * All three fields form one record and are read and cleared together; only one assembler click
     * is remembered at a time.
     */
    @Nullable
    private static UUID pendingPlayer;
    @Nullable
    private static BlockPos pendingPos;
    /**
     * Long.MIN_VALUE marks an empty record so it never matches a real tick count.
     */
    private static long pendingTick = Long.MIN_VALUE;

    /** Records the player who triggered the assembler at {@code pos} on the current server tick. */
    public static void setPendingAssembler(ServerPlayer player, BlockPos pos) {
        pendingPlayer = player.getUUID();
        pendingPos = pos.immutable();
        // The tick is stored so a take on a later tick rejects this record.
        pendingTick = player.server.getTickCount();
    }

    /**
     * The pending player for this position on this tick, or {@code null}; the record is cleared either way.
     */
    @Nullable
    public static UUID takePendingAssembler(BlockPos pos, long expectedTick) {
        // Fields are copied and cleared before the check, so a mismatched call still drops the
        // record and a stale click cannot apply later.
        UUID player = pendingPlayer;
        BlockPos at = pendingPos;
        long when = pendingTick;
        pendingPlayer = null;
        pendingPos = null;
        pendingTick = Long.MIN_VALUE;
        return player != null && at != null && at.equals(pos) && when == expectedTick ? player : null;
    }
}
