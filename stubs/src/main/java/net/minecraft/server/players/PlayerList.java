// Stand-in for Minecraft's PlayerList: the players online and the op level of each player.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> opLevels = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** A player joins: it enters its level and the profile cache. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().trackEntity(player);
        GameProfileCache cache = server.getProfileCache();
        if (cache != null) cache.add(player.getGameProfile());
    }

    /** A player leaves: it is taken out of its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void setOpLevel(UUID id, int level) {
        if (level <= 0) {
            opLevels.remove(id);
        } else {
            opLevels.put(id, Math.min(level, 4));
        }
    }

    public int getOpLevel(UUID id) { return opLevels.getOrDefault(id, 0); }
}
