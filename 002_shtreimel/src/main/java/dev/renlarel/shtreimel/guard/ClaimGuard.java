package dev.renlarel.shtreimel.guard;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.dupe.AssemblyDropGuard;
import dev.renlarel.shtreimel.guard.claim.ClaimProvider;
import dev.renlarel.shtreimel.guard.claim.ClaimProvider.Action;
import dev.renlarel.shtreimel.guard.claim.ClaimProviders;
import dev.renlarel.shtreimel.guard.claim.ClaimRef;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The decision engine.
 *
 * <p>World changes are funnelled through the few {@code allow*} methods. A throwable anywhere in them means
 * <b>allow</b>: the guard fails open.
 *
 * <p>The flow for a privileged act is:
 *
 * <ol>
 *   <li>{@link GuardContext} says whether anyone is acting, and whom.
 *   <li>If the position is inside the plot grid it belongs to a ship, not a claim, so it is translated into
 *       <b>world</b> space first, and a ship is never held to itself.
 *   <li>Every active {@link ClaimProvider} is asked. Each reports the claim at that position, and whether the principal
 *       may act in it.
 * </ol>
 *
 * <p>The <b>frame's origin is trusted</b>: a frame may always act on its own origin block. A machine inside a plot
 * acts for the ship it lives on ({@link GuardContext.Kind#BLOCK_ENTITY}); one sitting in ordinary world acts with the
 * standing of the claim it stands in.
 */
public final class ClaimGuard {

    private static final Logger LOG = LoggerFactory.getLogger("shtreimel.guard");

    /** Per-tick decision caches, both reset in onServerTick, both written only on the server thread. */
    private static final int MAX_CACHE = 4096;
    private static final Map<String, Boolean> DECISIONS = new HashMap<>();
    private static final Map<UUID, Principal> SHIP_PRINCIPALS = new HashMap<>();

    /** The bound server, or {@code null} while unbound. */
    @Nullable
    private static volatile MinecraftServer server;

    private ClaimGuard() {}

    /** Binds the server and resets the caches. */
    public static void bind(MinecraftServer bound) {
        server = bound;
        GuardContext.bind(bound);
        GuardFeedback.bind(bound);
        clearCaches();
    }

    /** Clears the bind. */
    public static void unbind() {
        server = null;
        GuardContext.unbind();
        GuardFeedback.unbind();
        ShipOccupants.clear();
        ShipOriginEntities.clear();
        // Everything bound to the old server is cleared, so a later bind starts with no stale
        // ships, occupants or ids.
        AssemblyDropGuard.clear();
        clearCaches();
    }

    /**
     * The once-per-tick housekeeping: reset the context, reload the feature gates, refresh the occupant census.
     */
    public static void onServerTick(MinecraftServer current) {
        try {
            GuardContext.reset();
            // Close an assembly-drop scope the previous tick left open.
            AssemblyDropGuard.clear();
            // Re-read the toggles, so a config edit lands live without a per-event config read.
            GuardSettings.refresh();
            // Re-read the claim providers' toggles too.
            ClaimProviders.refreshIfTogglesChanged();
            // Anything cached above could be stale after either refresh.
            clearCaches();
        } catch (Throwable t) {
            LOG.debug("Guard tick housekeeping failed: {}", t.toString());
        }
        // Decoupled: a failing occupant census must not silence the guard with it.
        try {
            ShipOccupants.onServerTick(current);
        } catch (Throwable t) {
            LOG.debug("Guard occupant refresh failed: {}", t.toString());
        }
    }

    private static void clearCaches() {
        DECISIONS.clear();
        SHIP_PRINCIPALS.clear();
    }

    // ─────────────────────────── the allow* gates

    /**
     * May this single world location change?
     *
     * <p>With no frame on the stack the change is the game's own and is allowed, except while the physics system is
     * stepping on the server thread, when it is judged as an impact.
     */
    public static boolean allowWorldChange(Level level, BlockPos pos) {
        if (!GuardSettings.enabled) {
            return true;
        }
        try {
            GuardContext.Frame frame = GuardContext.currentActor();
            if (frame == null) {
                // Hull-on-claim has its own gate, and the frame-free case is narrow enough to face directly.
                return GuardSettings.impactProtection
                        && SubLevelPhysicsSystem.currentlySteppingSystem != null
                        && GuardContext.onServerThread()
                        ? allowImpact(level, pos)
                        : true;
            }
            return evaluate(frame, level, pos, Action.EDIT, "block");
        } catch (Throwable t) {
            return failOpen(t);
        }
    }

    /**
     * May the current actor access the container at this position?
     */
    public static boolean allowInventory(Level level, BlockPos pos) {
        if (!GuardSettings.enabled || !GuardSettings.crossClaimInventories) {
            return true;
        }
        try {
            GuardContext.Frame frame = GuardContext.currentActor();
            // A null frame means no actor is on the stack, and that case is allowed.
            return frame == null ? true : evaluate(frame, level, pos, Action.INTERACT, "inventory");
        } catch (Throwable t) {
            return failOpen(t);
        }
    }

    /**
     * May the current actor act on this entity? Judged at the entity's block position.
     */
    public static boolean allowEntity(Entity target, String kind) {
        if (!GuardSettings.enabled || !GuardSettings.entityProtection) {
            return true;
        }
        try {
            GuardContext.Frame frame = GuardContext.currentActor();
            return frame == null ? true : evaluate(frame, target.level(), target.blockPosition(), Action.INTERACT, kind);
        } catch (Throwable t) {
            return failOpen(t);
        }
    }

    /**
     * Whether a frame of this kind is policed at all, under the coupling settings.
     *
     * <p>{@code originInPlot} is the frame's own origin being inside the grid: a machine on a ship is policed as a
     * ship.
     *
     * <p>{@link GuardContext.Kind#PLAYER} is waived here: the player's own click is judged elsewhere.
     */
    private static boolean kindEnabled(GuardContext.Frame frame, boolean originInPlot) {
        return switch (frame.kind) {
            case BLOCK_ENTITY -> originInPlot ? GuardSettings.protectClaimsFromShips : GuardSettings.crossClaimBlockEntities;
            case SHIP, SHIP_ENTITY -> GuardSettings.protectClaimsFromShips;
            case CONTRAPTION -> GuardSettings.contraptionProtection;
            case ASSEMBLY -> GuardSettings.assemblyProtection;
            case PLAYER -> false;
        };
    }

    /**
     * The shared evaluation behind the three world-write-shaped gates.
     *
     * <p>In order: feature gates, origin standing, plot-grid translation, then each provider, every one of which must
     * permit before the act proceeds. The <b>first</b> refusal is attributed.
     */
    private static boolean evaluate(GuardContext.Frame frame, Level level, BlockPos pos, Action action, String kind) {
        if (!(level instanceof ServerLevel target)) {
            return true;
        }
        ClaimProvider[] providers = ClaimProviders.active();
        if (providers.length == 0) {
            return true;
        }
        // Whether the frame itself acts from inside the plot grid.
        BlockPos frameOrigin = frame.origin();
        // Both the origin and the frame's level must be known before the frame can count as acting
        // from a ship. Without them it is treated as acting from ordinary world.
        boolean onPlot = frameOrigin != null && frame.level != null && inPlotGrid(frame.level, frameOrigin);
        if (!kindEnabled(frame, onPlot)) {
            return true;
        }
        // A frame may always act on its own origin block.
        if (frameOrigin != null && frameOrigin.equals(pos)) {
            return true;
        }

        BlockPos worldPos = pos;
        if (inPlotGrid(target, pos)) {
            // Inside the plot, the position belongs to the ship occupying it. If the frame is internal to that ship,
            // this write is the ship acting on itself, and it is allowed.
            SubLevel shipAt = Sable.HELPER.getContaining(target, pos);
            // A plot position with no live ship has nothing to protect, so the write goes ahead.
            if (shipAt == null || shipAt.isRemoved()) {
                return true;
            }
            UUID actor = actorShip(frame, onPlot);
            // With ship protection switched off, any write into a ship's plot is let through
            // whoever makes it. The own-ship allowance applies regardless of that switch.
            if (shipAt.getUniqueId().equals(actor) || !GuardSettings.protectShipsInClaims) {
                return true;
            }
            // The plot-grid position is carried through the ship's current pose to its world-space
            // point. Claims are then looked up where the ship actually sits, not at its storage
            // address in the grid.
            worldPos = BlockPos.containing(
                    shipAt.logicalPose().transformPosition(Vec3.atCenterOf(pos)));
        } else if (frame.kind == GuardContext.Kind.BLOCK_ENTITY && !onPlot && frameOrigin != null
                && !ClaimProviders.hasRegionProvider()) {
            // Without a region provider, a machine in ordinary world may act within its own chunk.
            if (frameOrigin.getX() >> 4 == pos.getX() >> 4 && frameOrigin.getZ() >> 4 == pos.getZ() >> 4) {
                return true;
            }
        }

        Principal principal = null;
        for (ClaimProvider provider : providers) {
            ClaimRef claim = claimAt(provider, target, worldPos);
            if (claim == null) {
                continue;
            }
            // The principal is resolved only once some provider actually reports a claim. A
            // position outside every claim never pays the owner lookup.
            if (principal == null) {
                principal = principalOf(frame);
            }
            // Providers are consulted in the order active() returns them. The first refusal ends
            // the loop, so later providers are never asked and only that claim is named in the
            // denial.
            if (!permits(provider, claim, principal, target, worldPos, action)) {
                deny(kind, principal, target, worldPos, provider, claim);
                return false;
            }
        }
        return true;
    }

    /**
     * The ship the frame acts within, in the form {@code evaluate} needs: an own-ship allowance means acting on a
     * position inside this ship.
     */
    @Nullable
    private static UUID actorShip(GuardContext.Frame frame, boolean onPlot) {
        if (frame.ship != null) {
            return frame.ship;
        }
        if (frame.preset != null && frame.preset.ship() != null) {
            return frame.preset.ship();
        }
        if (onPlot && frame.level != null && frame.origin() != null) {
            SubLevel ship = Sable.HELPER.getContaining(frame.level, frame.origin());
            return ship == null ? null : ship.getUniqueId();
        }
        return null;
    }

    /**
     * May ships near this world position alter it?
     *
     * <p>Every ship intersecting the area around the position is checked against each claim there; one permitted ship
     * is enough. With no permitted ship the first one found is blamed.
     */
    public static boolean allowImpact(Level level, BlockPos pos) {
        if (!GuardSettings.enabled || !GuardSettings.impactProtection || !(level instanceof ServerLevel target)) {
            return true;
        }
        try {
            // Positions inside the plot grid belong to ships, not claims.
            if (inPlotGrid(target, pos)) {
                return true;
            }
            ClaimProvider[] providers = ClaimProviders.active();
            if (providers.length == 0) {
                return true;
            }
            List<ServerSubLevel> hitters = new ArrayList<>(2);
            // The search box is the block expanded by 2 on each side. Any ship within about two
            // blocks of the hit counts as a possible hitter.
            for (SubLevel sublevel : Sable.HELPER.getAllIntersecting(target, new BoundingBox3d(pos).expand(2.0))) {
                if (sublevel instanceof ServerSubLevel ship && !ship.isRemoved()) {
                    hitters.add(ship);
                }
            }
            for (ClaimProvider provider : providers) {
                ClaimRef claim = claimAt(provider, target, pos);
                if (claim == null) {
                    continue;
                }
                boolean allowed = false;
                for (ServerSubLevel ship : hitters) {
                    // Each ship is judged separately, and one permitted ship clears this claim.
                    // Every claim at the position must be cleared by some ship, though.
                    if (permits(provider, claim, principalOfShip(ship), target, pos, Action.EDIT)) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    // When no ship is found near the block the refusal is still made, blamed on
                    // NOBODY. A claim with no nearby ship therefore still blocks the change during
                    // a physics step.
                    Principal culprit = hitters.isEmpty() ? Principal.NOBODY : principalOfShip(hitters.get(0));
                    deny("impact", culprit, target, pos, provider, claim);
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return failOpen(t);
        }
    }

    // ─────────────────────────── principals

    /**
     * The principal a frame acts as, resolved as late as possible: most frames never make it this far, and resolving
     * the owner costs a persistent-data read.
     *
     * <p>Resolved once per frame and cached on it.
     */
    public static Principal principalOf(GuardContext.Frame frame) {
        if (frame.resolved) {
            // A cached null reads back as NOBODY, so callers never receive null.
            return frame.principal == null ? Principal.NOBODY : frame.principal;
        }
        Principal resolved;
        try {
            resolved = resolve(frame);
        } catch (Throwable t) {
            // A throwing resolve is cached as NOBODY too, so a failing frame is not resolved
            // again.
            resolved = Principal.NOBODY;
        }
        frame.principal = resolved;
        frame.resolved = true;
        return resolved;
    }

    private static Principal resolve(GuardContext.Frame frame) {
        // A preset principal overrides every kind-specific rule below.
        if (frame.preset != null) {
            return frame.preset;
        }
        ServerLevel level = frame.level;
        BlockPos origin = frame.origin();
        return switch (frame.kind) {
            case BLOCK_ENTITY -> {
                if (level == null || origin == null) {
                    yield Principal.NOBODY;
                }
                if (inPlotGrid(level, origin)) {
                    SubLevel ship = Sable.HELPER.getContaining(level, origin);
                    yield ship instanceof ServerSubLevel serverShip ? principalOfShip(serverShip) : Principal.NOBODY;
                }
                // A machine sitting in ordinary world carries no rank: only its claim standing counts.
                yield Principal.origin(
                        level,
                        origin,
                        "machine@" + origin.getX() + "," + origin.getY() + "," + origin.getZ());
            }
            case SHIP, SHIP_ENTITY -> {
                ServerSubLevel ship = findShip(level, frame.ship);
                yield ship != null
                        ? principalOfShip(ship)
                        : new Principal(null, null, List.of(), null, null, List.of(), frame.ship, "ship:" + frame.ship);
            }
            case ASSEMBLY -> {
                Principal base = Principal.NOBODY;
                if (level != null && origin != null) {
                    if (inPlotGrid(level, origin)) {
                        SubLevel ship = Sable.HELPER.getContaining(level, origin);
                        if (ship instanceof ServerSubLevel serverShip) {
                            base = principalOfShip(serverShip);
                        }
                    } else {
                        // An assembler in ordinary world is ranked by where it stands; the operator is folded in
                        // beside it below.
                        base = Principal.origin(
                                level,
                                origin,
                                "assembler@" + origin.getX() + "," + origin.getY() + "," + origin.getZ());
                    }
                }
                if (frame.player != null) {
                    // The operator is joined with the assembler's own standing, so either one can
                    // supply the grant.
                    base = Principal.union(Principal.player(frame.player, nameOf(frame.player)), base);
                }
                yield base;
            }
            case PLAYER -> frame.player == null
                    ? Principal.NOBODY
                    : Principal.player(frame.player, nameOf(frame.player));
            default -> Principal.NOBODY;
        };
    }

    /** A ship's principal: its owner, its origin claim keys, and its occupants when occupants grant access. */
    public static Principal principalOfShip(ServerSubLevel ship) {
        UUID id = ship.getUniqueId();
        Principal cached = SHIP_PRINCIPALS.get(id);
        if (cached != null) {
            return cached;
        }
        ShipOwnership.Owner owner = ShipOwnership.read(ship);
        String ownerName = owner == null ? null : owner.ownerName();
        String flatLabel = ownerName != null ? ownerName : "ship:" + id;
        Principal computed = new Principal(
                owner == null ? null : owner.owner(),
                ownerName,
                owner == null ? List.of() : owner.originKeys(),
                null,
                null,
                GuardSettings.occupantsGrantAccess ? ShipOccupants.of(id) : List.of(),
                id,
                flatLabel);
        // Memoized for the tick only, and only on the server thread.
        if (SHIP_PRINCIPALS.size() < MAX_CACHE && GuardContext.onServerThread()) {
            SHIP_PRINCIPALS.put(id, computed);
        }
        return computed;
    }

    /** A ship's owner tag just changed, so its principal is stale; dropped so the next read is live. */
    static void forgetShip(UUID ship) {
        // Removal is skipped off the server thread, so the entry can outlive this call until the
        // next tick clears the map.
        if (GuardContext.onServerThread()) {
            SHIP_PRINCIPALS.remove(ship);
        }
    }

    /**
     * Resolves a ship id, first in the given level's container, then through the registry.
     */
    @Nullable
    public static ServerSubLevel findShip(@Nullable ServerLevel level, @Nullable UUID id) {
        if (id == null) {
            return null;
        }
        if (level != null) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                SubLevel direct = container.getSubLevel(id);
                // Only a server-side sub-level is returned. Anything else falls through to the
                // registry lookup.
                if (direct instanceof ServerSubLevel serverShip) {
                    return serverShip;
                }
            }
        }
        try {
            // A registry failure is swallowed and reads as not found.
            return Shtreimel.instance().registry().findByUuid(id).map(hit -> hit.subLevel()).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ─────────────────────────── provider dispatch

    /**
     * Whether the principal may act in {@code claim}, under this provider's rules.
     *
     * <p>Kept behind a single entry point so the caching wrapper is one method and the rules stay in one place. Any
     * one grant is enough: the principal's owner, one of its origin claim keys, the claim at its origin, or one of its
     * occupants.
     *
     * <p>Every throwable is caught and the provider is marked failing; the check then fails open.
     */
    static boolean permits(
            ClaimProvider provider, ClaimRef claim, Principal principal, ServerLevel level, BlockPos pos, Action action) {
        // Within one server-thread tick the answer for this key cannot change, so it is memoized. Only the server
        // thread reads or writes DECISIONS, and it is cleared every tick; other callers bypass both the get and the
        // put.
        boolean cacheable = GuardContext.onServerThread();
        String key = null;
        if (cacheable) {
            // The key joins principal, provider, claim and action with '#'. A decision is shared
            // only when all four match. The position is not part of the key, so two positions in
            // the same claim share one answer within a tick.
            key = principal.cacheKey() + '#' + provider.id() + '#' + claim.cacheKey() + '#'
                    + action.ordinal();
            Boolean hit = DECISIONS.get(key);
            if (hit != null) {
                return hit;
            }
        }
        boolean computed = computePermits(provider, claim, principal, level, pos, action);
        // Only the server thread writes here, matching the get above, because the HashMap has no
        // synchronisation.
        if (cacheable) {
            // The cache is wiped whole once it reaches 4096 entries, rather than evicting single
            // entries. This keeps memory bounded even within a very busy tick.
            if (DECISIONS.size() >= MAX_CACHE) {
                DECISIONS.clear();
            }
            DECISIONS.put(key, computed);
        }
        return computed;
    }

    private static boolean computePermits(
            ClaimProvider provider, ClaimRef claim, Principal principal, ServerLevel level, BlockPos pos, Action action) {
        try {
            UUID owner = principal.owner();
            if (owner != null && provider.playerMay(claim, level, pos, owner, action)) {
                return true;
            }
            // Origin claim keys, scoped to this provider by the id prefix.
            String prefix = provider.id() + ':';
            for (String key : principal.originKeys()) {
                // A key counts only if it carries this provider's id prefix. A key recorded under
                // one provider is never offered to another provider's claims.
                if (key.startsWith(prefix) && (key.equals(claim.ownerKey()) || provider.ownerKeyMay(claim, level, pos, key))) {
                    return true;
                }
            }
            // The claim standing at the principal's origin: the same owner key, or one the provider trusts here.
            ServerLevel originLevel = principal.originLevel();
            BlockPos originPos = principal.originPos();
            if (originLevel != null && originPos != null) {
                // This call goes straight to the provider, not through claimAt. A throw here is
                // still caught below, where the provider is marked failing and the check fails
                // open.
                ClaimRef standingAt = provider.claimAt(originLevel, originPos);
                if (standingAt != null
                        && (standingAt.ownerKey().equals(claim.ownerKey())
                                || provider.ownerKeyMay(claim, level, pos, standingAt.ownerKey()))) {
                    return true;
                }
            }
            // Finally, any occupant the provider permits, when occupants grant access.
            if (!GuardSettings.occupantsGrantAccess) {
                return false;
            }
            for (UUID occupant : principal.occupants()) {
                if (provider.playerMay(claim, level, pos, occupant, action)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // Fail open, and remember that this provider has stopped answering.
            ClaimProviders.fail(provider, t);
            // A provider that throws is treated as permitting, so an act is never blocked by a
            // broken provider.
            return true;
        }
    }

    /**
     * {@link ClaimProvider#claimAt} under the same containment {@link #permits} runs under: a throwing provider is
     * marked failing and reports no claim.
     */
    @Nullable
    static ClaimRef claimAt(ClaimProvider provider, ServerLevel level, BlockPos pos) {
        try {
            return provider.claimAt(level, pos);
        } catch (Throwable t) {
            ClaimProviders.fail(provider, t);
            return null;
        }
    }

    // ─────────────────────────── for other layers and for the API

    /**
     * The description of the first claim that denies this outcome, or {@code null} if none does, for layers like
     * {@link PlayerGuard} that act on the player's standing rather than through a frame.
     */
    @Nullable
    public static String playerDeniedAt(ServerPlayer player, ServerLevel level, BlockPos worldPos, Action action) {
        for (ClaimProvider provider : ClaimProviders.active()) {
            ClaimRef claim = claimAt(provider, level, worldPos);
            if (claim != null
                    && !permits(provider, claim, Principal.player(player.getUUID(), player.getGameProfile().getName()), level, worldPos, action)) {
                return describe(provider, claim, level);
            }
        }
        return null;
    }

    /** Audits a refusal and tells the principal's owner, or failing that its first occupant. */
    static void deny(String kind, Principal principal, ServerLevel level, BlockPos worldPos, ClaimProvider provider,
            ClaimRef claim) {
        try {
            String owner = describe(provider, claim, level);
            GuardAudit.denied(kind, principal, level.dimension(), worldPos,
                    "claim of " + owner + " via " + provider.id());
            String message = switch (kind) {
                case "impact" -> "your ship can't damage " + owner + "'s claim";
                case "assembly" -> "can't assemble blocks from " + owner + "'s claim";
                case "disassembly" -> "can't place a ship into " + owner + "'s claim";
                default -> "your ship or machine can't affect " + owner + "'s claim";
            };
            // An ownerless principal with occupants notifies just the first one in iteration
            // order. One with neither notifies no one.
            if (principal.owner() != null) {
                GuardFeedback.notify(principal.owner(), message);
            } else if (!principal.occupants().isEmpty()) {
                GuardFeedback.notify(principal.occupants().iterator().next(), message);
            }
        } catch (Throwable ignored) {
            // Auditing and feedback are best-effort; the refusal stands regardless.
        }
    }

    /** The provider's description of a claim, or its owner key if the provider fails. */
    static String describe(ClaimProvider provider, ClaimRef claim, ServerLevel level) {
        try {
            return provider.describe(claim, level);
        } catch (Throwable t) {
            return claim.ownerKey();
        }
    }

    // ─────────────────────────── assembly ownership

    /**
     * Records who a freshly assembled ship belongs to.
     *
     * <ol>
     *   <li>An assembly <em>inside</em> the plot grid inherits the ownership of the ship it was assembled on.
     *   <li>An assembly in ordinary world records the current operator, if any, together with the owner keys of every
     *       claim at the anchor.
     * </ol>
     *
     * <p>A ship that already has an owner is left as it is, and nothing is written when there is neither an operator
     * nor a claim.
     */
    public static void onAssembled(ServerLevel level, BlockPos anchor, @Nullable ServerSubLevel ship) {
        if (ship == null || !GuardSettings.enabled) {
            return;
        }
        try {
            ShipOwnership.Owner existing = ShipOwnership.read(ship);
            // An owner record that exists but is empty counts as unowned, so it can still be
            // stamped.
            if (existing != null && !existing.isEmpty()) {
                return; // already owned: never re-stamp
            }
            if (inPlotGrid(level, anchor)) {
                // Inherit from the parent ship the new one was assembled on, never from itself.
                SubLevel parent = Sable.HELPER.getContaining(level, anchor);
                // The identity check stops a ship whose anchor lands inside its own plot from
                // inheriting from itself.
                if (parent instanceof ServerSubLevel parentShip && parentShip != ship) {
                    ShipOwnership.inherit(ship, parentShip);
                }
                return;
            }
            UUID operator = GuardContext.currentPlayer();
            List<String> links = new ArrayList<>(2);
            for (ClaimProvider provider : ClaimProviders.active()) {
                ClaimRef claim = claimAt(provider, level, anchor);
                if (claim != null) {
                    links.add(claim.ownerKey());
                }
            }
            // With no operator and no claim there is nothing to record, so the ship stays
            // ownerless and can later be adopted.
            if (operator == null && links.isEmpty()) {
                return;
            }
            String operatorName = operator == null ? null : nameOf(operator);
            ShipOwnership.write(ship, new ShipOwnership.Owner(
                    operator, operatorName, links, System.currentTimeMillis(), operator != null ? "assembled" : "assembled-in-claim"));
            String who = operatorName != null ? operatorName : operator != null ? operator.toString() : "claim";
            GuardAudit.event("ship.owner", "recorded", who, operator, ship.getUniqueId(), level.dimension(), anchor,
                    "owner " + (operator != null ? who : "none") + " origin " + links);
        } catch (Throwable t) {
            LOG.debug("Could not record ship ownership: {}", t.toString());
        }
    }

    /**
     * Gives an ownerless ship to a real player boarding it, unless a claim at the ship's position denies that player.
     */
    static void maybeAdopt(ServerPlayer player, ServerSubLevel ship) {
        ShipOwnership.Owner existing = ShipOwnership.read(ship);
        if (existing != null && !existing.isEmpty()) {
            return;
        }
        // Fake players are excluded, so automation cannot take ownership of a ship.
        if (!isRealPlayer(player)) {
            return;
        }
        ServerLevel level = ship.getLevel();
        Vector3d position = ship.logicalPose().position();
        // Adoption is judged at the block holding the ship's world position, checked for EDIT
        // against the boarding player.
        BlockPos standing = BlockPos.containing(position.x(), position.y(), position.z());
        if (playerDeniedAt(player, level, standing, Action.EDIT) != null) {
            return;
        }
        String name = player.getGameProfile().getName();
        if (ShipOwnership.write(ship, new ShipOwnership.Owner(
                player.getUUID(), name, List.of(), System.currentTimeMillis(), "adopted"))) {
            GuardAudit.event("ship.adopt", "recorded", name, player.getUUID(), ship.getUniqueId(), level.dimension(), standing, "ownerless ship adopted by first boarder");
        }
    }

    // ─────────────────────────── geometry and naming

    /** Whether a position lies inside the plot grid, which is whether it belongs to a ship rather than to claim land. */
    public static boolean inPlotGrid(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container != null && container.inBounds(pos);
    }

    /** Whether this is a player actually present in the server's player list, as opposed to a fake player. */
    public static boolean isRealPlayer(@Nullable Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        try {
            // A player counts as real only when the player list maps the UUID back to this very
            // instance.
            return serverPlayer.server.getPlayerList().getPlayer(serverPlayer.getUUID()) == serverPlayer;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the online name first, then the profile cache. It returns null while unbound, when
     * the name is unknown, or on any failure.
     */
    @Nullable
    public static String nameOf(UUID player) {
        MinecraftServer current = server;
        if (current == null) {
            return null;
        }
        try {
            ServerPlayer online = current.getPlayerList().getPlayer(player);
            if (online != null) {
                return online.getGameProfile().getName();
            }
            GameProfileCache cache = current.getProfileCache();
            return cache == null ? null : cache.get(player).map(profile -> profile.getName()).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The bound server, or {@code null} while unbound. */
    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    private static boolean failOpen(Throwable t) {
        LOG.debug("Claim guard check failed open: {}", t.toString());
        return true;
    }
}
