package dev.renlarel.shtreimel.permission;

import com.mojang.authlib.GameProfile;

import dev.renlarel.shtreimel.Shtreimel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class ShtreimelPermissions {

    private ShtreimelPermissions() {}

    /**
     * A node grant can only add access, never deny it. A false result, a resolver error or a
     * non-player source falls back to the vanilla permission level.
     */
    public static boolean check(CommandSourceStack src, String node, int fallbackLevel) {
        return Shtreimel.instance().platform().hasPermission(src, node, fallbackLevel);
    }

    @SuppressWarnings("unused")
    private static GameProfile profileOf(ServerPlayer player) {
        return player == null ? null : player.getGameProfile();
    }
}
