// Stand-in for Minecraft's EntitySelector, limited to a single player: a name, a UUID, or @s / @p / @r.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.literal("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(Component.literal("Selector not allowed"));

    private final @Nullable String playerName;
    private final @Nullable UUID uuid;
    private final char selector;

    /** {@code selector} is 's', 'p' or 'r' for @s/@p/@r, or 0 when a name or UUID is given. */
    public EntitySelector(@Nullable String playerName, @Nullable UUID uuid, char selector) {
        this.playerName = playerName;
        this.uuid = uuid;
        this.selector = selector;
    }

    public boolean usesSelector() { return selector != 0; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.hasPermission(2)) {
            throw ERROR_SELECTORS_NOT_ALLOWED.create();
        }
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        ServerPlayer found = switch (selector) {
            case 's' -> source.getPlayer();
            case 'p' -> nearest(source, players);
            case 'r' -> players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            default -> uuid != null ? source.getServer().getPlayerList().getPlayer(uuid)
                    : source.getServer().getPlayerList().getPlayerByName(playerName);
        };
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private static @Nullable ServerPlayer nearest(CommandSourceStack source, List<ServerPlayer> players) {
        Vec3 at = source.getPosition();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            if (player.level() != source.getLevel()) {
                continue;
            }
            double dx = player.getX() - at.x, dy = player.getY() - at.y, dz = player.getZ() - at.z;
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }
}
