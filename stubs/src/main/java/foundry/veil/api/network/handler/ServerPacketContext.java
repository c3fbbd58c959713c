// Stand-in for Veil's ServerPacketContext: the context a server-bound packet is handled in.
package foundry.veil.api.network.handler;

import net.minecraft.server.level.ServerPlayer;

public interface ServerPacketContext {
    ServerPlayer player();
}
