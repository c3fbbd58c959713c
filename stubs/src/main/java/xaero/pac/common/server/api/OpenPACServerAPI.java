// Stand-in for Open Parties and Claims' server API: per server, the chunk claims and each owner's party (trusted players).
package xaero.pac.common.server.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.protection.api.IChunkProtectionAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;

public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** The claim of one chunk; -1 is the owner's main config. */
    record ChunkClaim(UUID getPlayerId, int getSubConfigIndex) implements IPlayerChunkClaimAPI {
    }

    /** An owner's config: the owner and the members of the owner's party. */
    record PlayerConfig(UUID getPlayerId, Set<UUID> party) implements IPlayerConfigAPI {
    }

    private final Map<String, IPlayerChunkClaimAPI> claims = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerConfig> configs = new ConcurrentHashMap<>();

    private final IServerClaimsManagerAPI claimsManager = this::claimAt;

    private final IChunkProtectionAPI protection = new IChunkProtectionAPI() {
        @Override
        public boolean hasChunkAccess(UUID player, ResourceLocation dimension, int chunkX, int chunkZ) {
            IPlayerChunkClaimAPI claim = claimAt(dimension, chunkX, chunkZ);
            return claim == null || hasChunkAccess(getConfig(claim), player);
        }

        @Override
        public IPlayerConfigAPI getConfig(IPlayerChunkClaimAPI claim) {
            return config(claim.getPlayerId());
        }

        @Override
        public boolean hasChunkAccess(IPlayerConfigAPI claimConfig, UUID player) {
            return claimConfig.getPlayerId().equals(player) || ((PlayerConfig) claimConfig).party().contains(player);
        }
    };

    public static OpenPACServerAPI get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    /** Claims the chunk for the owner; false when another player holds it already. */
    public static boolean claim(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        OpenPACServerAPI api = get(server);
        IPlayerChunkClaimAPI held = api.claims.putIfAbsent(key(dimension.location(), chunkX, chunkZ), new ChunkClaim(owner, -1));
        return held == null || held.getPlayerId().equals(owner);
    }

    /** Adds the player to the owner's party. */
    public static void trust(MinecraftServer server, UUID owner, UUID player) {
        get(server).config(owner).party().add(player);
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claimsManager;
    }

    public IChunkProtectionAPI getChunkProtection() {
        return protection;
    }

    private PlayerConfig config(UUID owner) {
        return configs.computeIfAbsent(owner, id -> new PlayerConfig(id, ConcurrentHashMap.newKeySet()));
    }

    @Nullable
    private IPlayerChunkClaimAPI claimAt(ResourceLocation dimension, int chunkX, int chunkZ) {
        return claims.get(key(dimension, chunkX, chunkZ));
    }

    private static String key(ResourceLocation dimension, int chunkX, int chunkZ) {
        return dimension + "/" + chunkX + "/" + chunkZ;
    }
}
