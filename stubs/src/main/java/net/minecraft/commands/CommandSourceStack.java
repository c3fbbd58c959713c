// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or entity), where, with which op level,
// and where its replies go.
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final @Nullable Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity,
                              int permissionLevel, String textName, Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output;
    }

    /** The server console: op level 4, in the overworld at the origin, replies printed to stdout. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, server.overworld(), new Vec3(0, 0, 0), null, 4, "Server",
                c -> System.out.println(c.getString()));
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public @Nullable Entity getEntity() { return entity; }
    public String getTextName() { return textName; }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    @Override
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored here; when it is true, Minecraft also relays the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    /** Sends the message in red. */
    public void sendFailure(Component message) {
        output.accept(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }
}
