/*
 * Adapts FTB Chunks claims to the claim guard. claimAt maps a block to its claimed chunk and keys
 * it by the owning team's id with an "ftb:" prefix. playerMay decides access by checking the
 * bypass flag, then the player's team rank, then the team's privacy property. ownerKeyMay reuses
 * playerMay by judging a foreign team through its owner. The loader detected at construction picks
 * which privacy property is read.
 */
package dev.renlarel.shtreimel.guard.claim;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.FTBChunksProperties;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.api.property.PrivacyProperty;
import dev.renlarel.shtreimel.platform.ShtreimelPlatform;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * FTB Chunks, both loaders. Ownership is a team, so the check is done through the team, its ranks
 * and its privacy properties.
 */
public final class FtbChunksClaimProvider implements ClaimProvider {

    private static final String PREFIX = "ftb:";

    /**
     * Set once from the loader name. On Fabric one combined edit-and-interact property is read;
     * elsewhere edit and interact each have their own property.
     */
    private final boolean fabric;

    public FtbChunksClaimProvider(ShtreimelPlatform platform) {
        this.fabric = "Fabric".equalsIgnoreCase(platform.loaderName());
        // Touching these API classes makes a missing type fail during construction, where the
        // registry catches it and records the adapter as failed, rather than on each block event.
        FTBChunksAPI.class.getName();
        ChunkDimPos.class.getName();
        FTBTeamsAPI.class.getName();
    }

    @Override
    public String id() {
        return "ftb";
    }

    @Override
    @Nullable
    public ClaimRef claimAt(ServerLevel level, BlockPos pos) {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        // Until the manager is loaded there is nothing to look up, so every position reads as
        // unclaimed.
        if (api == null || !api.isManagerLoaded()) {
            return null;
        }
        ClaimedChunk chunk = api.getManager().getChunk(
                new ChunkDimPos(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4));
        if (chunk == null) {
            return null;
        }
        String key = PREFIX + chunk.getTeamData().getTeam().getId();
        // A whole chunk belongs to one team, so the owner key doubles as the cache key.
        return new ClaimRef(this, key, key, chunk);
    }

    @Override
    public boolean playerMay(ClaimRef claim, ServerLevel level, BlockPos pos, UUID player, Action action) {
        ClaimedChunk chunk = (ClaimedChunk) claim.handle();
        // A player flagged as bypassing protection is always allowed.
        if (FTBChunksAPI.api().getManager().getBypassProtection(player)) {
            return true;
        }
        ChunkTeamData data = chunk.getTeamData();
        Team team = data.getTeam();
        // Members and better take precedence over the public/allies mode.
        if (team.getRankForPlayer(player).isMemberOrBetter()) {
            return true;
        }
        PrivacyProperty property;
        if (fabric) {
            property = FTBChunksProperties.BLOCK_EDIT_AND_INTERACT_MODE;
        } else {
            property = action == Action.EDIT
                    ? FTBChunksProperties.BLOCK_EDIT_MODE
                    : FTBChunksProperties.BLOCK_INTERACT_MODE;
        }
        PrivacyMode mode = team.getProperty(property);
        if (mode == PrivacyMode.PUBLIC) {
            return true;
        }
        if (mode == PrivacyMode.ALLIES) {
            return data.isAlly(player);
        }
        // Any other privacy mode denies a non-member.
        return false;
    }

    @Override
    public boolean ownerKeyMay(ClaimRef claim, ServerLevel level, BlockPos pos, String originKey) {
        if (!originKey.startsWith(PREFIX)) {
            return false;
        }
        if (originKey.equals(claim.ownerKey())) {
            return true;
        }
        // Text after the prefix that is not a UUID makes fromString throw
        // IllegalArgumentException.
        java.util.UUID teamId = java.util.UUID.fromString(originKey.substring(PREFIX.length()));
        // The origin team is judged by its owner's standing in this claim.
        Optional<Team> origin = FTBTeamsAPI.api().getManager().getTeamByID(teamId);
        if (origin.isEmpty()) {
            return false;
        }
        java.util.UUID originOwner = origin.get().getOwner();
        // A team with no owner denies. Origin keys are always checked as edits, never as
        // interactions.
        return originOwner != null
                && playerMay(claim, level, pos, originOwner, Action.EDIT);
    }

    @Override
    public boolean explosionProtected(ClaimRef claim, ServerLevel level, BlockPos pos) {
        // Negated because the interface asks whether damage is forbidden, while the team data
        // reports whether it is allowed.
        return !((ClaimedChunk) claim.handle()).getTeamData().canExplosionsDamageTerrain();
    }

    @Override
    public String describe(ClaimRef claim, ServerLevel level) {
        Team team = ((ClaimedChunk) claim.handle()).getTeamData().getTeam();
        String shortName = team.getShortName();
        return (shortName == null || shortName.isBlank()) ? team.getName().getString() : shortName;
    }
}
