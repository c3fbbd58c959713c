// Stand-in for Minecraft's ServerPlayer: a connected player; op level from the player list, the messages it
// received (each also passed to the host's sink), teleports move it (across levels too).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** Where the host sees every message sent to a player (default: nowhere). */
    public static BiConsumer<ServerPlayer, Component> messageSink = (player, message) -> { };

    public final MinecraftServer server;
    private final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    protected int getPermissionLevel() { return server.getPlayerList().getOpLevel(getUUID()); }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
        messageSink.accept(this, message);
    }

    public List<Component> receivedMessages() { return receivedMessages; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, getPermissionLevel(),
                getGameProfile().getName(), this::sendSystemMessage);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        stopRiding();
        if (relative.contains(RelativeMovement.X)) x += getX();
        if (relative.contains(RelativeMovement.Y)) y += getY();
        if (relative.contains(RelativeMovement.Z)) z += getZ();
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += getYRot();
        if (relative.contains(RelativeMovement.X_ROT)) xRot += getXRot();
        if (level != level()) {
            boolean tracked = level().getEntity(getUUID()) == this;
            level().untrackEntity(this);
            setLevel(level);
            if (tracked) level.trackEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, Set.of(), getYRot(), getXRot());
    }
}
