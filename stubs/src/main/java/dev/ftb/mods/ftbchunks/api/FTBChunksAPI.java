// Stand-in for FTB Chunks' API entry: the claim manager, and the host's way to claim chunks and trust players.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.PlayerTeam;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FTBChunksAPI {
    private static final ClaimedChunkManagerImpl MANAGER = new ClaimedChunkManagerImpl();
    private static final API INSTANCE = new API() {
        @Override
        public boolean isManagerLoaded() {
            return true;
        }

        @Override
        public ClaimedChunkManager getManager() {
            return MANAGER;
        }
    };

    private FTBChunksAPI() {
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }

    public static API api() {
        return INSTANCE;
    }

    /** Claims the chunk for the owner's team; false when another team holds it already. */
    public static boolean claim(UUID owner, String ownerName, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        PlayerTeam team = FTBTeamsAPI.manager().getOrCreatePlayerTeam(owner, ownerName);
        return MANAGER.claim(new ChunkDimPos(dimension, chunkX, chunkZ), team);
    }

    /** Makes the player an ally of the owner's team. */
    public static void trust(UUID owner, String ownerName, UUID player) {
        FTBTeamsAPI.manager().getOrCreatePlayerTeam(owner, ownerName).addAlly(player);
    }
}
