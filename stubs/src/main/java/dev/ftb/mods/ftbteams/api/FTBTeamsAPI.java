// Stand-in for FTB Teams' API entry: the one team manager of the running server.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

public final class FTBTeamsAPI {
    private static final TeamManagerImpl MANAGER = new TeamManagerImpl();
    private static final API INSTANCE = () -> MANAGER;

    private FTBTeamsAPI() {
    }

    public interface API {
        TeamManager getManager();
    }

    public static API api() {
        return INSTANCE;
    }

    /** The concrete manager, for the stand-in host and FTB Chunks. */
    public static TeamManagerImpl manager() {
        return MANAGER;
    }
}
