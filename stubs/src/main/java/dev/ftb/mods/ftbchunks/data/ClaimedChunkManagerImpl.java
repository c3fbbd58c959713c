// Stand-in for FTB Chunks' claim manager: claimed chunks by position, team data and protection bypass.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksProperties;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class ClaimedChunkManagerImpl implements ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, ChunkTeamData> teamData = new ConcurrentHashMap<>();
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();

    record TeamData(Team getTeam) implements ChunkTeamData {
        @Override
        public boolean isAlly(UUID player) {
            return getTeam.getRankForPlayer(player).isAllyOrBetter();
        }

        @Override
        public boolean canExplosionsDamageTerrain() {
            return Boolean.TRUE.equals(getTeam.getProperty(FTBChunksProperties.ALLOW_EXPLOSIONS));
        }
    }

    record Chunk(ChunkTeamData getTeamData) implements ClaimedChunk {
    }

    public boolean claim(ChunkDimPos pos, Team team) {
        ChunkTeamData data = teamData.computeIfAbsent(team.getId(), id -> new TeamData(team));
        ClaimedChunk held = chunks.putIfAbsent(pos, new Chunk(data));
        return held == null || held.getTeamData() == data;
    }

    @Override
    @Nullable
    public ClaimedChunk getChunk(ChunkDimPos pos) {
        return chunks.get(pos);
    }

    /**
     * Nothing fills bypass in this stub, so this is always false; FTB Chunks lets operators turn
     * bypass on.
     */
    @Override
    public boolean getBypassProtection(UUID player) {
        return bypass.contains(player);
    }
}
