// Stand-in for FTB Teams' team manager: holds the player teams of the server.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TeamManagerImpl implements TeamManager {
    private final Map<UUID, PlayerTeam> teams = new ConcurrentHashMap<>();

    @Override
    public Optional<Team> getTeamByID(UUID teamId) {
        return Optional.ofNullable(teams.get(teamId));
    }

    /** The player's own team, made on first use. */
    public PlayerTeam getOrCreatePlayerTeam(UUID player, String name) {
        return teams.computeIfAbsent(player, id -> new PlayerTeam(id, name));
    }
}
