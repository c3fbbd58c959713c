package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The player-facing gate: editing or using blocks on a ship, and using tools on blocks, spots, areas
 * and ships.
 *
 * <p>A target on a ship is resolved to where the ship sits in the world, and the claim at that world
 * position decides. A player always may act on a ship they {@link #isOwner own}.
 *
 * <p>A hook exception allows the action, and the permission {@code shtreimel.guard.bypass} bypasses
 * every check.
 */
public final class PlayerGuard {

    private PlayerGuard() {
    }

    /**
     * May {@code player} change or use the block at {@code pos}, when that block sits on a ship parked
     * in someone else's claim?
     */
    public static boolean mayTouchShipBlock(@Nullable Player player, Level level, BlockPos pos,
                                            ClaimProvider.Action action) {
        // With the guard or ship protection switched off, every action passes before any lookup is
        // made.
        if (!GuardSettings.enabled || !GuardSettings.protectShipsInClaims) {
            return true;
        }
        // Only server-side players in a server level are gated, so a null player or a client-side
        // call always passes.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return true;
        }
        try {
            // With no claim provider active there is nothing to ask, so the action passes.
            if (ClaimProviders.active().length == 0) {
                return true;
            }
            // Only the plot grid can hold a ship; anything else is not a ship block.
            if (!ClaimGuard.inPlotGrid(serverLevel, pos)) {
                return true;
            }
            SubLevel subLevel = Sable.HELPER.getContaining(serverLevel, pos);
            if (!(subLevel instanceof ServerSubLevel ship) || ship.isRemoved()) {
                return true;
            }
            if (isOwner(serverPlayer, ship)) {
                return true;    // your own ship is yours, wherever it happens to be parked
            }
            if (bypass(serverPlayer)) {
                return true;
            }
            // The position is in plot-grid space. Its block centre (for example 10,64,10 becomes
            // 10.5,64.5,10.5) is carried through the ship's logical pose, so the world cell the
            // block mostly covers decides, not a corner of it.
            BlockPos worldPos = BlockPos.containing(ship.logicalPose().transformPosition(Vec3.atCenterOf(pos)));
            // A null result means no claim objects. Otherwise it is the claim owner's name, used
            // in the audit line and in the message.
            String owner = ClaimGuard.playerDeniedAt(serverPlayer, serverLevel, worldPos, action);
            if (owner == null) {
                return true;
            }
            // EDIT is logged as ship_block_edit, and every other action as ship_block_use.
            GuardAudit.denied(action == ClaimProvider.Action.EDIT ? "ship_block_edit" : "ship_block_use",
                    Principal.player(serverPlayer.getUUID(), serverPlayer.getGameProfile().getName()),
                    serverLevel.dimension(), worldPos,
                    "ship " + ship.getUniqueId() + " parked in the claim of " + owner);
            GuardFeedback.notify(serverPlayer, "this ship is parked in " + owner + "'s claim");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * For a tool that moves a whole ship: allowed for its owner, otherwise decided by the claim at the
     * ship's position.
     */
    public static boolean mayMoveShip(ServerPlayer player, @Nullable ServerSubLevel anchor, String what) {
        // A null anchor means no ship was resolved, so there is nothing to decide.
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled || anchor == null) {
            return true;
        }
        try {
            if (ClaimProviders.active().length == 0 || isOwner(player, anchor) || bypass(player)) {
                return true;
            }
            // Only the pose position counts, not the bounding box. BlockPos.containing floors it,
            // so (-0.5, 70.2, 3.9) is judged at (-1, 70, 3).
            Vector3d p = anchor.logicalPose().position();
            BlockPos pos = BlockPos.containing(p.x(), p.y(), p.z());
            // Moving a ship is always judged as EDIT.
            String owner = ClaimGuard.playerDeniedAt(player, anchor.getLevel(), pos, ClaimProvider.Action.EDIT);
            if (owner == null) {
                return true;
            }
            GuardAudit.denied("tool:" + what,
                    Principal.player(player.getUUID(), player.getGameProfile().getName()),
                    anchor.getLevel().dimension(), pos,
                    "ship " + anchor.getUniqueId() + " is in the claim of " + owner);
            GuardFeedback.notify(player, "that ship is in " + owner + "'s claim");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /** For tools that edit a block directly. */
    public static boolean mayEditAt(ServerPlayer player, ServerLevel level, BlockPos pos, String what) {
        return mayActAt(player, level, pos, ClaimProvider.Action.EDIT, what);
    }

    /** For tools that merely interact with a block. */
    public static boolean mayUseBlockAt(ServerPlayer player, ServerLevel level, BlockPos pos, String what) {
        return mayActAt(player, level, pos, ClaimProvider.Action.INTERACT, what);
    }

    private static boolean mayActAt(ServerPlayer player, ServerLevel level, BlockPos pos,
                                    ClaimProvider.Action action, String what) {
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled) {
            return true;
        }
        try {
            if (ClaimProviders.active().length == 0 || bypass(player)) {
                return true;
            }
            // This delegation only gates when protectShipsInClaims is on. With it off,
            // mayTouchShipBlock returns true, so tool use on ship blocks passes.
            if (ClaimGuard.inPlotGrid(level, pos)) {
                // A block in the plot grid is part of a ship: decide it as a ship block.
                return mayTouchShipBlock(player, level, pos, action);
            }
            String owner = ClaimGuard.playerDeniedAt(player, level, pos, action);
            if (owner == null) {
                return true;
            }
            GuardAudit.denied("tool:" + what,
                    Principal.player(player.getUUID(), player.getGameProfile().getName()),
                    level.dimension(), pos, "block in the claim of " + owner);
            GuardFeedback.notify(player, "that block is in " + owner + "'s claim");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /** For tools that are aimed at a spot rather than at a block. */
    public static boolean mayUseAt(ServerPlayer player, ServerLevel level, Vec3 target, String what) {
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled) {
            return true;
        }
        try {
            if (ClaimProviders.active().length == 0 || bypass(player)) {
                return true;
            }
            // The spot is floored to a block; it is used to detect the plot grid and as the
            // position off a ship.
            BlockPos pos = BlockPos.containing(target);
            if (ClaimGuard.inPlotGrid(level, pos)) {
                // A spot inside a ship is mapped to where it lands in the world, so the claim over that
                // patch of ground is the one that answers.
                SubLevel sub = Sable.HELPER.getContaining(level, pos);
                // A plot-grid spot with no server ship behind it passes, and so does one on the
                // player's own ship.
                if (!(sub instanceof ServerSubLevel ship) || isOwner(player, ship)) {
                    return true;
                }
                // The exact aimed point is transformed, not a block centre, so the world cell
                // under that point answers.
                pos = BlockPos.containing(ship.logicalPose().transformPosition(target));
            }
            // Spots are always judged as EDIT, whatever the tool does.
            String owner = ClaimGuard.playerDeniedAt(player, level, pos, ClaimProvider.Action.EDIT);
            if (owner == null) {
                return true;
            }
            GuardAudit.denied("tool:" + what,
                    Principal.player(player.getUUID(), player.getGameProfile().getName()),
                    level.dimension(), pos, "target in the claim of " + owner);
            GuardFeedback.notify(player, "that spot is in " + owner + "'s claim");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * For area tools ({@link AssemblyGuard#deniedArea}). Outside the plot grid, ownership of a ship does
     * not exempt the area from the claims it reaches into.
     */
    public static boolean mayUseArea(ServerPlayer player, ServerLevel level, AABB area, String what) {
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled) {
            return true;
        }
        try {
            if (ClaimProviders.active().length == 0 || bypass(player)) {
                return true;
            }
            // Only the area's centre decides whether the area is on a ship. It is also the
            // position reported in the audit line.
            BlockPos anchor = BlockPos.containing(area.getCenter());
            if (ClaimGuard.inPlotGrid(level, anchor)) {
                // A centre in the plot grid judges the whole area as that one ship block, so a
                // ship's owner passes.
                return mayTouchShipBlock(player, level, anchor, ClaimProvider.Action.EDIT);
            }
            // The principal here carries no ship and no origin, so owning a ship grants nothing
            // for the area.
            AssemblyGuard.Denial denial = AssemblyGuard.deniedArea(
                    Principal.player(player.getUUID(), player.getGameProfile().getName()), level, area);
            if (denial == null) {
                return true;
            }
            GuardAudit.denied("tool:" + what,
                    Principal.player(player.getUUID(), player.getGameProfile().getName()),
                    level.dimension(), anchor,
                    "area reaches into the claim of " + denial.owner() + " via " + denial.provider());
            GuardFeedback.notify(player, "that reaches into " + denial.owner() + "'s claim");
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Staff reach: the ship named by the click must be within {@link GuardSettings#maxStaffRange} blocks
     * of the player's eyes, measured to its bounding box, and in the player's level.
     */
    public static boolean withinStaffRange(ServerPlayer player, @Nullable ServerSubLevel anchor) {
        // A range of zero or less turns the reach check off.
        int maxRange = GuardSettings.maxStaffRange;
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled || maxRange <= 0 || anchor == null) {
            return true;
        }
        try {
            // A ship in another level is always out of reach; the levels are compared by
            // reference.
            if (anchor.getLevel() != player.level()) {
                return false;
            }
            BoundingBox3dc b = anchor.boundingBox();
            Vec3 eye = player.getEyePosition();
            // This is the gap from the eye to the box along each axis, and it is zero while the
            // eye lies within that axis's span. With an eye at x=5 and a box spanning 8..12, dx is
            // 3; with an eye at x=10, dx is 0.
            double dx = Math.max(0, Math.max(b.minX() - eye.x, eye.x - b.maxX()));
            double dy = Math.max(0, Math.max(b.minY() - eye.y, eye.y - b.maxY()));
            double dz = Math.max(0, Math.max(b.minZ() - eye.z, eye.z - b.maxZ()));
            // Squared distances avoid a square root. The range is widened to double before
            // multiplying, so a large range cannot overflow int; 64 gives 4096.
            boolean ok = (dx * dx + dy * dy + dz * dz) <= (double) maxRange * maxRange;
            if (!ok) {
                GuardAudit.denied("tool:staff_range",
                        Principal.player(player.getUUID(), player.getGameProfile().getName()),
                        player.level().dimension(), player.blockPosition(),
                        "staff used on ship " + anchor.getUniqueId() + " beyond " + maxRange
                                + " blocks (spoofed packet?)");
            }
            return ok;
        } catch (Throwable t) {
            return true;
        }
    }

    /** True when the ownership record on {@code ship} names {@code player}. */
    public static boolean isOwner(ServerPlayer player, ServerSubLevel ship) {
        ShipOwnership.Owner owner = ShipOwnership.read(ship);
        // A record whose owner is null matches no player.
        return owner != null && player.getUUID().equals(owner.owner());
    }

    /** The {@code shtreimel.guard.bypass} node, op level 4 by default. */
    public static boolean bypass(ServerPlayer player) {
        try {
            // The last argument is the op level used when no permission node answers.
            return ShtreimelPermissions.check(
                    player.createCommandSourceStack(), "shtreimel.guard.bypass", 4);
        } catch (Throwable t) {
            // A failed permission check means no bypass, so the normal checks still run.
            return false;
        }
    }

    /** The player's id, or {@code null} for no player. */
    @Nullable
    public static UUID uuidOf(@Nullable Player player) {
        return player == null ? null : player.getUUID();
    }
}
