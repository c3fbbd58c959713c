package dev.renlarel.shtreimel.guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Who stands behind a set of blocks — the input every claim decision asks questions of.
 *
 * <p>A principal bundles the initiating player, the plot keys and position of the origin, the players
 * aboard the origin ship, and the ship involved, plus a label for audit lines.
 */
public final class Principal {

    /**
     * Claim-free: no owner, no origin keys, no origin position. A single sentinel to test against
     * ({@code principal == Principal.NOBODY}).
     */
    public static final Principal NOBODY = new Principal(
            null, null, List.of(), null, null, List.<UUID>of(), null, "nobody");

    /** The direct initiator, if any. */
    @Nullable
    private final UUID owner;
    /** Display name of {@link #owner}, for audit lines and denial messages. */
    @Nullable
    private final String ownerName;
    /** Plot keys of the origin. */
    private final List<String> originKeys;
    /** Level + position of the origin. */
    @Nullable
    private final ServerLevel originLevel;
    @Nullable
    private final BlockPos originPos;

    /** Players aboard the originating ship. */
    private final Collection<UUID> occupants;

    /** The ship involved, if any. */
    @Nullable
    private final UUID ship;

    /** Short label for audit lines. */
    private final String label;

    /** Memoised by {@link #cacheKey()}; the principal is immutable so this is safe to compute once. */
    @Nullable
    private String cacheKey;

    public Principal(@Nullable UUID owner,
                     @Nullable String ownerName,
                     List<String> originKeys,
                     @Nullable ServerLevel originLevel,
                     @Nullable BlockPos originPos,
                     Collection<UUID> occupants,
                     @Nullable UUID ship,
                     String label) {
        this.owner = owner;
        this.ownerName = ownerName;
        // Both lists are copied into immutable lists. List.copyOf rejects a null list or null
        // elements, so keys and occupants must hold no nulls.
        this.originKeys = List.copyOf(originKeys);
        this.originLevel = originLevel;
        // Stored immutable so that a mutable position passed in cannot move the origin afterwards.
        this.originPos = originPos == null ? null : originPos.immutable();
        this.occupants = List.copyOf(occupants);
        this.ship = ship;
        this.label = label;
    }

    /** Convenience: principal with no origin ship and a known player. */
    public static Principal player(UUID playerId, @Nullable String playerName) {
        // The label falls back to the id when no name is known, giving "player:<uuid>".
        return new Principal(playerId, playerName, List.of(), null, null, List.of(), null, "player:" + (playerName == null ? playerId : playerName));
    }

    /** Convenience: action with no player, only an origin place. */
    public static Principal origin(ServerLevel level, BlockPos pos, String label) {
        return new Principal(null, null, List.of(), level, pos, List.of(), null, label);
    }

    /** A new principal combining {@code a}'s + {@code b}'s origins. */
    public static Principal union(Principal a, Principal b) {
        // This compares identity with the sentinel. A separately built empty principal is merged
        // like any other.
        if (a == NOBODY) return b;
        if (b == NOBODY) return a;
        // Keys are de-duplicated in order, a's first: [p1,p2] with [p2,p3] gives [p1,p2,p3].
        Set<String> keys = new LinkedHashSet<>(a.originKeys);
        keys.addAll(b.originKeys);
        LinkedHashSet<UUID> occ = new LinkedHashSet<>(a.occupants);
        occ.addAll(b.occupants);
        // The union keeps a's owner; a different owner of b is carried along as an occupant.
        if (b.owner != null && a.owner != null && !a.owner.equals(b.owner)) occ.add(b.owner);
        // Level and position are taken as a pair from one side, so an origin never mixes a's level
        // with b's position.
        boolean aHasOrigin = a.originPos != null;
        return new Principal(
                a.owner != null ? a.owner : b.owner,
                a.owner != null ? a.ownerName : b.ownerName,
                new ArrayList<>(keys),
                aHasOrigin ? a.originLevel : b.originLevel,
                aHasOrigin ? a.originPos : b.originPos,
                occ,
                a.ship != null ? a.ship : b.ship,
                a.label + "+" + b.label);
    }

    @Nullable public UUID owner() { return owner; }
    @Nullable public String ownerName() { return ownerName; }
    public List<String> originKeys() { return originKeys; }
    @Nullable public ServerLevel originLevel() { return originLevel; }
    @Nullable public BlockPos originPos() { return originPos; }
    public Collection<UUID> occupants() { return occupants; }
    @Nullable public UUID ship() { return ship; }
    public String label() { return label; }

    /** {@code true} when there is no initiator, no origin and no occupant. */
    public boolean isEmpty() {
        return owner == null && originKeys.isEmpty() && originPos == null && occupants.isEmpty();
    }

    /**
     * Cache key for plot-membership lookups at this principal, built from owner, origin and occupants.
     */
    public String cacheKey() {
        // The memo field is unsynchronised. Concurrent first calls each build an equal string, so
        // whichever write lands is correct.
        String k = cacheKey;
        if (k == null) {
            StringBuilder sb = new StringBuilder(64);
            // A null owner prints as "null". Occupants are part of the key in their stored order,
            // so a different order gives a different key.
            sb.append(owner).append('|').append(originKeys).append('|');
            // The origin enters the key only when both level and position are set.
            if (originPos != null && originLevel != null) {
                sb.append(originLevel.dimension().location()).append('@').append(originPos.asLong());
            }
            sb.append('|').append(occupants);
            k = sb.toString();
            cacheKey = k;
        }
        return k;
    }

    @Override
    public String toString() {
        return label;
    }
}
