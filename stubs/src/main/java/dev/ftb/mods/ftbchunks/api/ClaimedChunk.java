// Stand-in for FTB Chunks' ClaimedChunk: one chunk claimed by a team.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk {
    ChunkDimPos getPos();

    ChunkTeamData getTeamData();
}
