// Stand-in for FTB Teams' TeamManager: looks teams up by id.
package dev.ftb.mods.ftbteams.api;

import java.util.Optional;
import java.util.UUID;

public interface TeamManager {
    Optional<Team> getTeamByID(UUID teamId);
}
