package dev.renlarel.shtreimel.permission;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class ShtreimelPermissions {

    public static final PermissionNode<Boolean> OBSERVE = booleanNode(
            "observe", (player, uuid, ctx) -> defaultForLevel(player, 2));

    public static final PermissionNode<Boolean> DELETE = booleanNode(
            "delete", (player, uuid, ctx) -> defaultForLevel(player, 3));

    public static final PermissionNode<Boolean> DELETE_CONFIRM_BYPASS = booleanNode(
            "delete.confirm_bypass", (player, uuid, ctx) -> defaultForLevel(player, 4));

    public static final PermissionNode<Boolean> AUDIT_READ = booleanNode(
            "audit.read", (player, uuid, ctx) -> defaultForLevel(player, 3));

    private ShtreimelPermissions() {}

    public static void register(PermissionGatherEvent.Nodes event) {
        event.addNodes(OBSERVE, DELETE, DELETE_CONFIRM_BYPASS, AUDIT_READ);
    }

    /**
     * A node grant can only add access, never deny it. A false result, a resolver error or a
     * non-player source falls back to the vanilla permission level.
     */
    public static boolean check(CommandSourceStack src, PermissionNode<Boolean> node, int fallbackLevel) {
        Object entity = src.getEntity();
        if (entity instanceof ServerPlayer player) {
            try {
                Boolean granted = PermissionAPI.getPermission(player, node);
                // Errors from the permission provider are ignored so that a failing handler cannot
                // block the level check below.
                if (Boolean.TRUE.equals(granted)) return true;
            } catch (Throwable t) {
            }
        }
        return src.hasPermission(fallbackLevel);
    }

    private static PermissionNode<Boolean> booleanNode(String name,
                                                       PermissionNode.PermissionResolver<Boolean> resolver) {
        return new PermissionNode<>("shtreimel", name, PermissionTypes.BOOLEAN, resolver);
    }

    /**
     * Default resolver when no provider overrides the node. A null player, for example an offline
     * UUID check, is always denied.
     */
    private static Boolean defaultForLevel(ServerPlayer player, int minLevel) {
        if (player == null) return Boolean.FALSE;
        return player.hasPermissions(minLevel) ? Boolean.TRUE : Boolean.FALSE;
    }

    @SuppressWarnings("unused")
    private static GameProfile profileOf(ServerPlayer player) {
        return player == null ? null : player.getGameProfile();
    }
}
