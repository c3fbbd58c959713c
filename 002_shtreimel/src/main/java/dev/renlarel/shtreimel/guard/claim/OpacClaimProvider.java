package dev.renlarel.shtreimel.guard.claim;

import dev.renlarel.shtreimel.platform.ShtreimelPlatform;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.protection.api.IChunkProtectionAPI;

/**
 * Open Parties and Claims. Its API is statically referenced here, so this class must never be
 * loaded when OPAC is absent: the registry only loads it from behind the {@code isModLoaded} gate.
 *
 * Server claims carry no player, so an origin key naming them is denied.
 */
public final class OpacClaimProvider implements ClaimProvider {

    /**
     * Owner keys are "opac:" plus the claim's player UUID, including the all-zero server UUID.
     */
    private static final String PREFIX = "opac:";
    /** OPAC's server claims carry the all-zero UUID as their player ID. */
    private static final UUID SERVER_CLAIM = new UUID(0L, 0L);

    /**
     * Cleared once the dimension-aware access check turns out to be missing, so the legacy check
     * is used from then on without failing again each time.
     */
    private boolean dimensionAwareAccess = true;

    public OpacClaimProvider(ShtreimelPlatform platform) {
        OpenPACServerAPI.class.getName();
        IChunkProtectionAPI.class.getName();
    }

    @Override
    public String id() {
        return "opac";
    }

    private static OpenPACServerAPI api(ServerLevel level) {
        return OpenPACServerAPI.get(level.getServer());
    }

    @Override
    @Nullable
    public ClaimRef claimAt(ServerLevel level, BlockPos pos) {
        // The same arithmetic shift as FTB Chunks turns block into chunk coordinates.
        IPlayerChunkClaimAPI claim = api(level).getServerClaimsManager()
                .get(level.dimension().location(), pos.getX() >> 4, pos.getZ() >> 4);
        if (claim == null) {
            return null;
        }
        String key = PREFIX + claim.getPlayerId();
        // Claims of one owner can use different sub-configs, so the sub-config is part of the
        // cache key.
        return new ClaimRef(this, key, key + "#" + claim.getSubConfigIndex(), claim);
    }

    @Override
    public boolean playerMay(ClaimRef claim, ServerLevel level, BlockPos pos, UUID player, Action action) {
        IPlayerChunkClaimAPI handle = (IPlayerChunkClaimAPI) claim.handle();
        // The claim owner is always allowed.
        if (player.equals(handle.getPlayerId())) {
            return true;
        }
        IChunkProtectionAPI protection = api(level).getChunkProtection();
        // Prefer the dimension-aware check; fall back to the config-based one where it is missing.
        if (dimensionAwareAccess) {
            try {
                // The action is not passed on, so EDIT and INTERACT are judged by the same
                // chunk-access check.
                return protection.hasChunkAccess(player, level.dimension().location(), pos.getX() >> 4, pos.getZ() >> 4);
            } catch (NoSuchMethodError | AbstractMethodError legacy) {
                // The flag flips only on link errors from an older API; any other exception still
                // propagates to the caller.
                dimensionAwareAccess = false;
            }
        }
        return protection.hasChunkAccess(protection.getConfig(handle), player);
    }

    @Override
    public boolean ownerKeyMay(ClaimRef claim, ServerLevel level, BlockPos pos, String originKey) {
        if (!originKey.startsWith(PREFIX)) {
            return false;
        }
        // Same-owner keys, including two server claims, are allowed before the server-UUID deny
        // below.
        if (originKey.equals(claim.ownerKey())) {
            return true;
        }
        // Any other "opac:" key must end in a UUID, or fromString throws.
        UUID originPlayer = UUID.fromString(originKey.substring(PREFIX.length()));
        if (SERVER_CLAIM.equals(originPlayer)) {
            return false;
        }
        return playerMay(claim, level, pos, originPlayer, Action.EDIT);
    }

    @Override
    public boolean explosionProtected(ClaimRef claim, ServerLevel level, BlockPos pos) {
        // No claim-level explosion setting is read here, so every OPAC claim is treated as
        // protected against explosion damage.
        return true;
    }

    @Override
    public String describe(ClaimRef claim, ServerLevel level) {
        UUID owner = ((IPlayerChunkClaimAPI) claim.handle()).getPlayerId();
        if (SERVER_CLAIM.equals(owner)) {
            return "the server";
        }
        try {
            GameProfileCache cache = level.getServer().getProfileCache();
            if (cache != null) {
                // Raw UUID is the fallback when the cache is missing, has no entry or throws.
                return cache.get(owner).map(profile -> profile.getName()).orElse(owner.toString());
            }
        } catch (Throwable ignored) {
        }
        return owner.toString();
    }
}
