/*
 * Provides tp commands that move a player to the top centre of a loaded sub-level's bounding box,
 * and a back command that returns them once. Each teleport first records the player's current
 * dimension, position and rotation in a per-player history map, which back consumes. A new
 * teleport overwrites the previous entry, so only the latest origin is kept. The self form needs a
 * player issuer, while the player form names the target explicitly and can run from the console;
 * clearHistory empties the map.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Player teleport to sub-level, and `back` to return.
 *
 * Gated by the `shtreimel.observe` permission.
 */
public final class TpCommand {

    private static final SimpleCommandExceptionType ERROR_NOT_FOUND = new SimpleCommandExceptionType(
            Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.literal("In-game form requires a player. Use /shtreimel tp <player> <uuid> from console."));
    private static final SimpleCommandExceptionType ERROR_NO_BACK = new SimpleCommandExceptionType(
            Component.literal("No previous teleport recorded for you."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(
            Component.literal("Not a valid UUID."));

    // In-memory only (server restart loses it).
    static final Map<UUID, BackEntry> tpHistory = new HashMap<>();

    private TpCommand() {}

    /**
     * Brigadier prefers a matching literal over an argument, so back and player are routed to
     * their own branches rather than parsed as a UUID.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("tp")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.literal("back")
                .executes(TpCommand::back)
            )
            .then(Commands.argument("uuid", StringArgumentType.word())
                    .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                    .executes(ctx -> tpSelf(ctx, parseUuid(ctx)))
            )
            .then(Commands.literal("player")
                .then(Commands.argument("target", EntityArgument.player())
                    .then(Commands.argument("uuid", StringArgumentType.word())
                            .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                            .executes(ctx -> tpOther(ctx, EntityArgument.getPlayer(ctx, "target"),
                                    parseUuid(ctx)))
                    )
                )
            )
        );
    }

    /**
     * Turns a malformed string into a command syntax error, so the issuer sees the Not a valid
     * UUID message instead of an internal error.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException ex) {
            throw ERROR_INVALID_UUID.create();
        }
    }

    private static int tpSelf(CommandContext<CommandSourceStack> ctx, UUID uuid) throws CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        return doTp(ctx, player, uuid);
    }

    /**
     * The issuer need not be a player here. The history entry and teleport apply to the named
     * target, so it is the target who can later use back.
     */
    private static int tpOther(CommandContext<CommandSourceStack> ctx,
                               ServerPlayer player, UUID targetUuid) throws CommandSyntaxException {
        return doTp(ctx, player, targetUuid);
    }

    private static int doTp(CommandContext<CommandSourceStack> ctx,
                            ServerPlayer player, UUID targetUuid) throws CommandSyntaxException {
        Shtreimel mod = Shtreimel.instance();
        SubLevelRegistry registry = mod.registry();
        // Two failure points share the not-found error: the UUID missing from the registry, or its
        // dimension not being loaded on the server.
        SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(targetUuid)
                .orElseThrow(ERROR_NOT_FOUND::create);
        ServerSubLevel sub = hit.subLevel();

        ServerLevel target = ctx.getSource().getServer().getLevel(hit.dimension());
        if (target == null) {
            throw ERROR_NOT_FOUND.create();
        }

        // Center of the sub-level's bbox, slightly above its top so the player doesn't
        // get stuck inside a block.
        BoundingBox3dc bb = sub.boundingBox();
        double cx = (bb.minX() + bb.maxX()) * 0.5;
        double cz = (bb.minZ() + bb.maxZ()) * 0.5;
        // For a box spanning x 10..20, z 0..8 with top y 64, the player lands at (15, 66, 4).
        double topY = bb.maxY() + 2.0;

        // Stash the previous location for `back`.
        tpHistory.put(player.getUUID(), new BackEntry(
                player.serverLevel().dimension(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));

        // An empty relative-flag set makes all coordinates absolute; the player's current facing
        // is kept.
        player.teleportTo(target, cx, topY, cz,
                Collections.emptySet(), player.getYRot(), player.getXRot());

        mod.auditLog().recordObserve("tp", ctx.getSource());
        // Passing true logs this message to other operators, unlike back's private confirmation.
        ctx.getSource().sendSuccess(() -> Component.literal("Teleported ")
                .append(Component.literal(player.getGameProfile().getName())
                        .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" to "))
                .append(CommandFormatting.clickableUuid(targetUuid))
                .append(Component.literal(String.format(
                        Locale.ROOT, " (%.1f, %.1f, %.1f in %s)", cx, topY, cz,
                        hit.dimension().location())).withStyle(ChatFormatting.GRAY)),
                true);
        return Command.SINGLE_SUCCESS;
    }

    private static int back(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        // The entry is removed before the dimension check. If that dimension is no longer loaded,
        // the entry is lost and a second back also reports no previous teleport.
        BackEntry entry = tpHistory.remove(player.getUUID());
        if (entry == null) {
            throw ERROR_NO_BACK.create();
        }
        ServerLevel target = ctx.getSource().getServer().getLevel(entry.dim);
        if (target == null) {
            throw ERROR_NO_BACK.create();
        }
        player.teleportTo(target, entry.x, entry.y, entry.z,
                Collections.emptySet(), entry.yaw, entry.pitch);
        ctx.getSource().sendSuccess(() -> Component.literal("Teleported back."), false);
        return Command.SINGLE_SUCCESS;
    }

    public static void clearHistory() {
        tpHistory.clear();
    }

    /**
     * Stores the dimension key rather than the level, and the level is looked up again when back
     * runs.
     */
    record BackEntry(ResourceKey<Level> dim, double x, double y, double z, float yaw, float pitch) {}
}
