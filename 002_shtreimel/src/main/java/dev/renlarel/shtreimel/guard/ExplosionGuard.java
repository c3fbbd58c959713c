package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.guard.claim.ClaimRef;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Strips denied claim-block breaks from an explosion being processed.
 *
 * <p>Removing a position from {@code affected} spares that block from the blast.
 *
 * <p>Two cases: any block whose position is on the Sable plot grid belongs to a
 * ship and is spared when the ship's world position lies in an
 * explosion-protected claim. Any block outside the plot grid is checked at its
 * position against the explosion's source principal.
 *
 * <p>This only ever <em>removes</em> entries from {@code affected}.
 */
public final class ExplosionGuard {

    private ExplosionGuard() {
    }

    /** Filter the {@code affected} list in place. */
    public static void filter(Level level, Explosion explosion,
                              @Nullable List<BlockPos> affected) {
        // An empty or absent list has nothing to spare, so no provider or ship lookup is made.
        if (affected == null || affected.isEmpty()) return;
        if (!(level instanceof ServerLevel serverLevel)) return;
        // With no active claim provider no block can be protected, so the list is left untouched.
        ClaimProvider[] providers = ClaimProviders.active();
        if (providers.length == 0) return;

        // Resolved once per explosion rather than per block; every entry is checked against the
        // same principal.
        Principal source = sourcePrincipal(serverLevel, explosion);

        final int before = affected.size();
        affected.removeIf(pos -> {
            try {
                // Plot-grid blocks are judged by the ship's claim, never by the source principal,
                // so they are handled even when the source is null.
                if (ClaimGuard.inPlotGrid(serverLevel, pos)) {
                    return shipBlockProtected(serverLevel, pos, providers);
                }
                // Without a principal there is no actor to ask about, so blocks outside the plot
                // grid always stay in the blast.
                if (source == null) return false;
                for (ClaimProvider provider : providers) {
                    ClaimRef claim = ClaimGuard.claimAt(provider, serverLevel, pos);
                    if (claim == null) continue;
                    // One denying provider is enough to spare the block; a provider with no claim
                    // here is skipped, not treated as a denial.
                    if (!ClaimGuard.permits(provider, claim, source, serverLevel, pos,
                            ClaimProvider.Action.EDIT)) return true;
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        });
        // The count is taken around removeIf so one audit entry covers all spared blocks instead
        // of one per block.
        final int removed = before - affected.size();
        if (removed > 0) {
            GuardAudit.denied("explosion",
                    source == null ? Principal.NOBODY : source,
                    serverLevel.dimension(),
                    BlockPos.containing(explosion.center()),
                    removed + " protected block(s) spared");
        }
    }

    /**
     * Is this plot block part of a ship that sits in an explosion-protected claim?
     * The claim is looked up at the block's world position after the ship's
     * rigid-body transform.
     */
    private static boolean shipBlockProtected(ServerLevel level, BlockPos plotPos,
                                              ClaimProvider[] providers) {
        // With ship protection switched off, plot-grid blocks are never spared, even inside a
        // protected claim.
        if (!GuardSettings.protectShipsInClaims) return false;
        SubLevel ship = Sable.HELPER.getContaining(level, plotPos);
        // A removed ship has no meaningful pose, so its blocks are not protected.
        if (ship == null || ship.isRemoved()) return false;
        // The block centre is transformed and then floored; using the corner could land a rotated
        // block in the neighbouring cell.
        BlockPos worldPos = BlockPos.containing(
                ship.logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atCenterOf(plotPos)));
        for (ClaimProvider provider : providers) {
            ClaimRef claim = ClaimGuard.claimAt(provider, level, worldPos);
            if (claim == null) continue;
            try {
                if (provider.explosionProtected(claim, level, worldPos)) return true;
            } catch (Throwable t) {
                ClaimProviders.fail(provider, t);
            }
        }
        return false;
    }

    /**
     * Resolves the principal of an explosion, used as the {@code actor} in
     * {@link ClaimGuard#permits}. When this is null, blocks outside the plot grid
     * are not filtered. Resolution:
     * <ol>
     *   <li>the direct source entity's ship origin</li>
     *   <li>else the indirect source entity's ship origin</li>
     *   <li>else the innermost non-player {@link GuardContext} frame; otherwise null</li>
     * </ol>
     * A ship that can't be found gets a bare {@code ship:<uuid>} principal.
     */
    @Nullable
    private static Principal sourcePrincipal(ServerLevel level, Explosion explosion) {
        UUID ship = null;
        // Source lookups that throw are treated as "no ship" and fall through to the GuardContext
        // frame.
        try {
            Entity source = explosion.getDirectSourceEntity();
            ship = ShipOriginEntities.shipOf(source);
            if (ship == null) ship = ShipOriginEntities.shipOf(explosion.getIndirectSourceEntity());
        } catch (Throwable ignored) {
        }
        if (ship == null) {
            GuardContext.Frame frame = GuardContext.currentActor();
            // The frame comes from GuardContext, which returns null off the server thread or with
            // an empty stack.
            return frame == null ? null : ClaimGuard.principalOf(frame);
        }
        ServerSubLevel found = ClaimGuard.findShip(level, ship);
        return found != null
                ? ClaimGuard.principalOfShip(found)
                : new Principal(null, null, java.util.List.of(), null, null, java.util.List.of(),
                        ship, "ship:" + ship);
    }
}
