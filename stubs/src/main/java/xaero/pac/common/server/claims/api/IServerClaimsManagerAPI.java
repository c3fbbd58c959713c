// Stand-in for Open Parties and Claims' IServerClaimsManagerAPI: the claims of the server by dimension and chunk.
package xaero.pac.common.server.claims.api;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public interface IServerClaimsManagerAPI {
    @Nullable
    IPlayerChunkClaimAPI get(ResourceLocation dimension, int chunkX, int chunkZ);
}
