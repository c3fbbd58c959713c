// Stand-in for FTB Chunks' ClaimedChunkManager: the claimed chunks of the server.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface ClaimedChunkManager {
    @Nullable
    ClaimedChunk getChunk(ChunkDimPos pos);

    boolean getBypassProtection(UUID player);
}
