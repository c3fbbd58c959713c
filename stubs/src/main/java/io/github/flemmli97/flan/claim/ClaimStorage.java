// Stand-in for Flan's ClaimStorage: the claims of one level, found by chunk, and each owner's trusted players.
package io.github.flemmli97.flan.claim;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ClaimStorage {
    private static final Map<ServerLevel, ClaimStorage> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<Long, Claim> byChunk = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> trust = new ConcurrentHashMap<>();

    public static ClaimStorage get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new ClaimStorage());
    }

    /** Claims the whole chunk for the owner; false when another owner holds it already. */
    public static boolean claim(MinecraftServer server, UUID owner, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ServerLevel level = server.getLevel(dimension);
        return level != null && get(level).claimChunk(owner, chunkX, chunkZ);
    }

    /** Trusts the player in every claim of the owner, in every level. */
    public static void trust(MinecraftServer server, UUID owner, UUID player) {
        for (ServerLevel level : server.getAllLevels()) {
            get(level).trusted(owner).add(player);
        }
    }

    /**
     * A claim here always covers one whole chunk, unlike Flan, whose claims span the area between
     * two chosen corners.
     */
    public boolean claimChunk(UUID owner, int chunkX, int chunkZ) {
        Claim held = byChunk.computeIfAbsent(key(chunkX, chunkZ), k -> new Claim(owner, trusted(owner)));
        return owner.equals(held.getOwner());
    }

    @Nullable
    public Claim getClaimAt(BlockPos pos) {
        return byChunk.get(key(pos.getX() >> 4, pos.getZ() >> 4));
    }

    private Set<UUID> trusted(UUID owner) {
        return trust.computeIfAbsent(owner, id -> ConcurrentHashMap.newKeySet());
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
