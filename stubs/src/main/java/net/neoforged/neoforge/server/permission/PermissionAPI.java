// Stand-in for NeoForge's PermissionAPI: answers permission queries through the gathered nodes' default resolvers.
package net.neoforged.neoforge.server.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Set<PermissionNode<?>> REGISTERED = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {
    }

    /** Fires PermissionGatherEvent.Nodes on NeoForge.EVENT_BUS and keeps the nodes mods add (replacing any earlier set). */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        REGISTERED.clear();
        REGISTERED.addAll(event.getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!REGISTERED.contains(node)) {
            throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName() + "' which was not registered");
        }
        // Always uses the default resolver; NeoForge asks the active permission handler instead.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
