// Stand-in for Fabric API's FakePlayer: a server player with no connection, one cached per level and profile.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    private record Key(ServerLevel level, GameProfile profile) {
    }

    /**
     * Held strongly; Fabric API's cache holds weak values.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    protected FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), k -> new FakePlayer(level, profile));
    }
}
