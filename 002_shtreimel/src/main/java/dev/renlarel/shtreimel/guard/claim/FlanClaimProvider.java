package dev.renlarel.shtreimel.guard.claim;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.platform.ShtreimelPlatform;

import io.github.flemmli97.flan.api.permission.BuiltinPermission;
import io.github.flemmli97.flan.claim.Claim;
import io.github.flemmli97.flan.claim.ClaimStorage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

/**
 * Flan. Claims are regions with sub-claims rather than whole chunks, so permission is tested at
 * the exact block. Admin claims carry no player owner and get their own key.
 */
public final class FlanClaimProvider implements ClaimProvider {

    /**
     * Every owner key this provider issues starts with this prefix, which is how foreign keys are
     * told apart.
     */
    private static final String PREFIX = "flan:";

    private final ShtreimelPlatform platform;

    public FlanClaimProvider(ShtreimelPlatform platform) {
        this.platform = platform;
        // Touch the API so a missing API type fails here rather than per block.
        ClaimStorage.class.getName();
        BuiltinPermission.class.getName();
    }

    @Override
    public String id() {
        return "flan";
    }

    @Override
    public boolean chunkBased() {
        return false;
    }

    @Override
    @Nullable
    public ClaimRef claimAt(ServerLevel level, BlockPos pos) {
        Claim claim = ClaimStorage.get(level).getClaimAt(pos);
        if (claim == null) {
            return null;
        }
        // The cache key names the sub-claim when there is one, but the owner key always comes from
        // the parent claim.
        Claim sub = claim.getSubClaim(pos);
        Claim effective = sub != null ? sub : claim;
        UUID owner = claim.getOwner();
        // An admin claim or one with no owner gets a per-claim key, e.g. "flan:admin:" plus the
        // claim id, so two admin claims never share an owner key.
        String key = (owner == null || claim.isAdminClaim())
                ? PREFIX + "admin:" + claim.getClaimID()
                : PREFIX + owner;
        return new ClaimRef(this, key, PREFIX + effective.getClaimID(), claim);
    }

    @Override
    public boolean playerMay(ClaimRef claim, ServerLevel level, BlockPos pos, UUID player, Action action) {
        Claim handle = (Claim) claim.handle();
        // The owner of a player claim is always allowed.
        if (player.equals(handle.getOwner()) && !handle.isAdminClaim()) {
            return true;
        }
        ServerPlayer actor = playerFor(level, player);
        if (actor == null) {
            return false;
        }
        if (action == Action.EDIT) {
            // EDIT needs both break and place permission, since the change may be either.
            return handle.canInteract(actor, BuiltinPermission.BREAK, pos, false)
                    && handle.canInteract(actor, BuiltinPermission.PLACE, pos, false);
        }
        return handle.canInteract(actor, BuiltinPermission.OPENCONTAINER, pos, false);
    }

    /** The live player, or a GameProfile-only stand-in for a player who is offline. */
    @Nullable
    private ServerPlayer playerFor(ServerLevel level, UUID player) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (online != null) {
            return online;
        }
        // Prefer the cached profile so the stand-in carries the player's real name.
        GameProfile profile = null;
        try {
            GameProfileCache cache = level.getServer().getProfileCache();
            if (cache != null) {
                profile = cache.get(player).orElse(null);
            }
        } catch (Throwable ignored) {
        }
        if (profile == null) {
            // Fallback name used only when the profile cache has no entry for this UUID.
            profile = new GameProfile(player, "[Shtreimel]");
        }
        return platform.fakePlayer(level, profile);
    }

    @Override
    public boolean ownerKeyMay(ClaimRef claim, ServerLevel level, BlockPos pos, String originKey) {
        if (!originKey.startsWith(PREFIX)) {
            return false;
        }
        // Exact key match allows before any parsing, which also covers an origin from the same
        // admin claim.
        if (originKey.equals(claim.ownerKey())) {
            return true;
        }
        // An admin key names no player, so there is nobody to check permissions for.
        if (originKey.startsWith(PREFIX + "admin:")) {
            return false;
        }
        // Any other non-admin key must be "flan:" followed by a UUID, or fromString throws.
        UUID originPlayer = UUID.fromString(originKey.substring(PREFIX.length()));
        return playerMay(claim, level, pos, originPlayer, Action.EDIT);
    }

    @Override
    public boolean explosionProtected(ClaimRef claim, ServerLevel level, BlockPos pos) {
        // Explosions are allowed only when the permission reports exactly 1; any other value
        // counts as protected.
        return ((Claim) claim.handle()).permEnabled(BuiltinPermission.EXPLOSIONS) != 1;
    }

    @Override
    public String describe(ClaimRef claim, ServerLevel level) {
        Claim handle = (Claim) claim.handle();
        // Mirrors claimAt: no player name is looked up for admin or ownerless claims.
        if (handle.isAdminClaim() || handle.getOwner() == null) {
            return "an admin claim";
        }
        try {
            GameProfileCache cache = level.getServer().getProfileCache();
            if (cache != null) {
                return cache.get(handle.getOwner()).map(profile -> profile.getName())
                        .orElse(handle.getOwner().toString());
            }
        } catch (Throwable ignored) {
        }
        // Raw UUID is the fallback when the cache is missing, has no entry or throws.
        return handle.getOwner().toString();
    }
}
