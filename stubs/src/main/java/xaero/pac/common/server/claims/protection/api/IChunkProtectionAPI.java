// Stand-in for Open Parties and Claims' IChunkProtectionAPI: who may act in a claimed chunk.
package xaero.pac.common.server.claims.protection.api;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;

public interface IChunkProtectionAPI {
    boolean hasChunkAccess(UUID player, ResourceLocation dimension, int chunkX, int chunkZ);

    IPlayerConfigAPI getConfig(IPlayerChunkClaimAPI claim);

    boolean hasChunkAccess(IPlayerConfigAPI claimConfig, UUID player);
}
