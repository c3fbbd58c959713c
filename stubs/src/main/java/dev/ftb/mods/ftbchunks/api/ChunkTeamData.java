// Stand-in for FTB Chunks' ChunkTeamData: a team's claim data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

import java.util.UUID;

public interface ChunkTeamData {
    Team getTeam();

    boolean isAlly(UUID player);

    boolean canExplosionsDamageTerrain();
}
