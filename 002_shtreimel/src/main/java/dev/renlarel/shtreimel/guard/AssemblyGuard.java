package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.guard.claim.ClaimRef;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ship-vs-base material protection: blocks moving between the plot grid and the world must not
 * pass through a claim whose provider denies the mover edit permission. Denied blocks are dropped
 * from the set of blocks that may move, so they stay where they are.
 */
public final class AssemblyGuard {

    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.guard");

    /** Column count above which the region sampling grid in {@link #deniedArea} is thinned. */
    private static final int MAX_AREA_SAMPLES = 65536;

    private AssemblyGuard() {}

    public record Denial(String owner, String provider) {}

    /**
     * Filters an assembly move's block positions, dropping every block whose world-side position
     * the mover may not edit. Moves entirely within the plot grid are returned unchanged, as are
     * moves with nothing denied (the original iterable is returned in that case).
     *
     * <p>Returns {@code null} when every block was denied; otherwise the blocks that may move.
     * Any failure leaves the original blocks untouched.
     */
    @Nullable
    public static Iterable<BlockPos> filterMove(ServerLevel sourceLevel, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks) {
        if (!GuardSettings.enabled || !GuardSettings.assemblyProtection || ClaimProviders.active().length == 0) return blocks;
        try {
            // The iterable is walked twice, once here for the first block and again in the loop
            // below, so it must support being iterated more than once.
            Iterator<BlockPos> it = blocks.iterator();
            if (!it.hasNext()) return blocks;
            BlockPos first = it.next();
            ServerLevel destinationLevel = transform.getLevel();
            // Only the first block decides which side is the plot grid, so every block in one move
            // is taken to share that side.
            boolean sourceInPlot = ClaimGuard.inPlotGrid(sourceLevel, first);
            boolean destinationInPlot = ClaimGuard.inPlotGrid(destinationLevel, transform.apply(first));
            // plot-to-plot (ship-to-ship) moves are left alone.
            if (sourceInPlot && destinationInPlot) return blocks;
            Principal principal = principalForMove(sourceLevel, first, sourceInPlot);
            String kind = sourceInPlot ? "disassembly" : "assembly";
            List<BlockPos> kept = new ArrayList<>();
            int denied = 0;
            BlockPos firstDenied = null;
            String deniedOwner = null;
            String deniedVia = null;
            for (BlockPos pos : blocks) {
                // the side whose grid is the world is the one judged by the claims.
                ServerLevel checkLevel = sourceInPlot ? destinationLevel : sourceLevel;
                BlockPos worldPos = sourceInPlot ? transform.apply(pos) : pos;
                Denial denial = ClaimGuard.inPlotGrid(checkLevel, worldPos) ? null : check(principal, checkLevel, worldPos);
                if (denial == null) {
                    kept.add(pos);
                } else {
                    denied++;
                    if (firstDenied == null) {
                        // Kept as an immutable copy so that a reused mutable position from the
                        // iterable cannot change the audited position later.
                        firstDenied = worldPos.immutable();
                        deniedOwner = denial.owner();
                        deniedVia = denial.provider();
                    }
                }
            }
            // Returns the caller's own iterable rather than the copy, so a move with nothing
            // denied stays untouched.
            if (denied == 0) return blocks;
            ServerLevel auditLevel = sourceInPlot ? destinationLevel : sourceLevel;
            GuardAudit.denied(kind, principal, auditLevel.dimension(), firstDenied,
                    denied + " block(s) in the claim of " + deniedOwner + " via " + deniedVia + " kept in place");
            notifyPrincipal(principal, (sourceInPlot ? "can't place a ship into " : "can't assemble blocks from ")
                    + deniedOwner + "'s claim");
            // Null tells the caller that no block may move at all. An empty list is never
            // returned.
            return kept.isEmpty() ? null : kept;
        } catch (Throwable t) {
            LOG.debug("Assembly move filter failed open: {}", t.toString());
            return blocks;
        }
    }

    /**
     * Who a guarded assembly move acts for: the player of the current context frame, joined with
     * the containing ship's principal when the source is in the plot grid, or otherwise the origin
     * position itself.
     */
    private static Principal principalForMove(ServerLevel level, BlockPos first, boolean sourceInPlot) {
        GuardContext.Frame frame = GuardContext.current();
        Principal principal = frame == null ? null : ClaimGuard.principalOf(frame);
        if (sourceInPlot) {
            SubLevel ship = Sable.HELPER.getContaining(level, first);
            if (ship instanceof ServerSubLevel serverShip) {
                Principal shipPrincipal = ClaimGuard.principalOfShip(serverShip);
                // When a player frame and a ship both exist, the move acts for their union.
                principal = principal == null ? shipPrincipal : Principal.union(principal, shipPrincipal);
            }
        }
        if (principal == null) {
            principal = Principal.origin(level, first, "assembly@" + first.getX() + "," + first.getY() + "," + first.getZ());
        }
        return principal;
    }

    /** First active provider under which {@code principal} may NOT edit {@code worldPos}, or null if all permit. */
    @Nullable
    public static Denial check(Principal principal, ServerLevel level, BlockPos worldPos) {
        // Providers are asked in active() order, and the first one that denies is the one
        // reported. A null claim means that provider has no claim there, which permits the edit.
        for (ClaimProvider provider : ClaimProviders.active()) {
            ClaimRef claim = ClaimGuard.claimAt(provider, level, worldPos);
            if (claim != null && !ClaimGuard.permits(provider, claim, principal, level, worldPos, ClaimProvider.Action.EDIT)) {
                return new Denial(ClaimGuard.describe(provider, claim, level), provider.id());
            }
        }
        return null;
    }

    /**
     * Judges a single world block change. The principal comes from the current context frame;
     * without a frame it falls back to {@code fallbackOrigin} (the containing ship's principal if
     * that is in the plot grid, otherwise the origin position), and with neither nothing is denied.
     */
    @Nullable
    public static Denial deniedBlock(ServerLevel level, BlockPos pos, @Nullable BlockPos fallbackOrigin) {
        // Plot-grid positions are never judged here; only the world side is subject to claims.
        if (!GuardSettings.enabled || !GuardSettings.assemblyProtection || ClaimProviders.active().length == 0) return null;
        try {
            if (ClaimGuard.inPlotGrid(level, pos)) return null;
            GuardContext.Frame frame = GuardContext.current();
            Principal principal;
            if (frame != null) {
                principal = ClaimGuard.principalOf(frame);
            } else {
                if (fallbackOrigin == null) return null;
                principal = ClaimGuard.inPlotGrid(level, fallbackOrigin)
                        ? shipPrincipalAt(level, fallbackOrigin)
                        : Principal.origin(level, fallbackOrigin,
                                "assembly@" + fallbackOrigin.getX() + "," + fallbackOrigin.getY() + "," + fallbackOrigin.getZ());
            }
            return check(principal, level, pos);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Principal of the ship containing {@code plotPos}, or {@link Principal#NOBODY} if there is none. */
    private static Principal shipPrincipalAt(ServerLevel level, BlockPos plotPos) {
        SubLevel ship = Sable.HELPER.getContaining(level, plotPos);
        return ship instanceof ServerSubLevel serverShip ? ClaimGuard.principalOfShip(serverShip) : Principal.NOBODY;
    }

    /**
     * First denying provider over an AABB footprint, or {@code null}. Columns are sampled at the
     * box's bottom, middle and top heights; every 16th column without a region provider, every
     * column with one, thinned once the footprint exceeds {@link #MAX_AREA_SAMPLES} columns.
     */
    @Nullable
    public static Denial deniedArea(Principal principal, ServerLevel level, AABB box) {
        // This does not check assemblyProtection, so callers that need it check it themselves, as
        // deniedDisassembly does.
        if (!GuardSettings.enabled || ClaimProviders.active().length == 0) return null;
        try {
            int minX = Mth.floor(box.minX);
            int minZ = Mth.floor(box.minZ);
            int maxX = Mth.floor(box.maxX);
            int maxZ = Mth.floor(box.maxZ);
            // Only three heights per column are tested (bottom, floored middle, top), not every y
            // in the box.
            int[] ys = {Mth.floor(box.minY), Mth.floor((box.minY + box.maxY) * 0.5), Mth.floor(box.maxY)};
            boolean region = ClaimProviders.hasRegionProvider();
            // Counted in long because a wide box can overflow an int when width is multiplied by
            // depth.
            long columns = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
            int stride = region ? 1 : 16;
            if (region && columns > MAX_AREA_SAMPLES) {
                // Spreads MAX_AREA_SAMPLES over both axes. For example, 262144 columns / 65536 =
                // 4, sqrt = 2, so stride 2 samples about 65536 columns.
                stride = (int) Math.ceil(Math.sqrt(columns / (double) MAX_AREA_SAMPLES));
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // x advances by stride but is clamped to maxX, so the far edge column is always
            // sampled and the loop breaks only after visiting it. For example, minX=0, maxX=40 and
            // stride 16 visit x = 0, 16, 32, 40. When minX == maxX there is exactly one pass.
            for (int x = minX; ; x = Math.min(x + stride, maxX)) {
                for (int z = minZ; ; z = Math.min(z + stride, maxZ)) {
                    for (int y : ys) {
                        pos.set(x, y, z);
                        Denial denial = check(principal, level, pos);
                        if (denial != null) return denial;
                    }
                    if (z >= maxZ) break;
                }
                if (x >= maxX) break;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** First denial for a ship's footprint (inflated by one block); audits and notifies on denial. */
    @Nullable
    public static Denial deniedDisassembly(ServerSubLevel ship, @Nullable UUID player) {
        if (!GuardSettings.enabled || !GuardSettings.assemblyProtection) return null;
        try {
            BoundingBox3dc bounds = ship.boundingBox();
            // Inflated by one block so that claims touching the ship's outer faces also count.
            AABB box = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()).inflate(1.0);
            Principal principal = ClaimGuard.principalOfShip(ship);
            if (player != null) {
                // The player is joined with the ship's own principal, not substituted for it.
                principal = Principal.union(Principal.player(player, ClaimGuard.nameOf(player)), principal);
            }
            Denial denial = deniedArea(principal, ship.getLevel(), box);
            if (denial != null) {
                GuardAudit.denied("disassembly", principal, ship.getLevel().dimension(), BlockPos.containing(box.getCenter()),
                        "ship footprint overlaps the claim of " + denial.owner() + " via " + denial.provider());
                notifyPrincipal(principal, "can't place a ship into " + denial.owner() + "'s claim");
            }
            return denial;
        } catch (Throwable t) {
            return null;
        }
    }

    static void notifyPrincipal(Principal principal, String message) {
        // The player of the current context is notified first. Otherwise the principal's owner is
        // notified, and with neither, no message is sent.
        UUID player = GuardContext.currentPlayer();
        if (player != null) GuardFeedback.notify(player, message);
        else if (principal.owner() != null) GuardFeedback.notify(principal.owner(), message);
    }
}
