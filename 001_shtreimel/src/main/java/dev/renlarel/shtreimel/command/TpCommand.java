/*
 * Teleports a player to a sub-level found by UUID in the mod's registry and keeps one return
 * position per player for tp back. The self form and the player form both parse the UUID and then
 * share doTp. doTp looks up the sub-level and its dimension, works out the destination from the
 * bounding box, records the player's current position in tpHistory, teleports, writes an audit
 * entry and reports to the issuer. back removes the stored entry before using it, so each recorded
 * position can be returned to once. tpHistory is one static HashMap shared by all calls, and
 * clearHistory empties it.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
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
 * Teleports players to a registered sub-level by UUID.
 *
 * <pre>
 *   /shtreimel tp &lt;uuid&gt;                              (in-game: tp self)
 *   /shtreimel tp player &lt;target&gt; &lt;uuid&gt;              (console + in-game)
 *   /shtreimel tp back                                   (undo most recent in-game tp)
 * </pre>
 *
 * <p>The destination is two blocks above the top of the sub-level's bounding
 * box, centred horizontally.
 */
public final class TpCommand {

    /**
     * Each failure calls create() on one of these types, producing a CommandSyntaxException that
     * Brigadier shows to the issuer as the given message.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
        new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
        new SimpleCommandExceptionType(Component.literal("In-game form requires a player. Use /shtreimel tp <player> <uuid> from console."));
    private static final SimpleCommandExceptionType ERROR_NO_BACK =
        new SimpleCommandExceptionType(Component.literal("No previous teleport recorded for you."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
        new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    /** Per-player return position for {@code /shtreimel tp back}. */
    static final Map<UUID, BackEntry> tpHistory = new HashMap<>();

    private TpCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Brigadier prefers a literal child that matches the input over an argument, so "back" and
        // "player" reach their own branches and are never parsed as UUIDs.
        root.then(Commands.literal("tp")
            .requires(s -> ShtreimelPermissions.check(s, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.literal("back")
                .executes(TpCommand::back))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(ctx -> tpSelf(ctx, parseUuid(ctx)))
            )
            .then(Commands.literal("player")
                .then(Commands.argument("target", EntityArgument.player())
                    .then(Commands.argument("uuid", StringArgumentType.word())
                        .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                        .executes(ctx -> tpOther(ctx, EntityArgument.getPlayer(ctx, "target"), parseUuid(ctx)))
                    )
                )
            ));
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text. That exception is turned
     * into a CommandSyntaxException, so the issuer sees "Not a valid UUID." instead of an
     * unexpected error.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
    }

    /**
     * Only a ServerPlayer entity can teleport itself. Console or any non-player source gets
     * ERROR_NOT_PLAYER.
     */
    private static int tpSelf(CommandContext<CommandSourceStack> ctx, UUID uuid)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        return doTp(ctx, player, uuid);
    }

    /**
     * The target comes from the entity selector, so the issuer does not need to be a player. The
     * return position is stored under the target's UUID, so the target, not the issuer, can later
     * use back.
     */
    private static int tpOther(CommandContext<CommandSourceStack> ctx, ServerPlayer player, UUID uuid)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return doTp(ctx, player, uuid);
    }

    /**
     * Destination is the horizontal centre of the bounding box, two blocks above its top. For
     * example, minX 10, maxX 30, maxY 64, minZ -4 and maxZ 4 give (20, 66, 0).
     */
    private static int doTp(CommandContext<CommandSourceStack> ctx, ServerPlayer player, UUID uuid)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Shtreimel mod = Shtreimel.instance();
        SubLevelRegistry.RegisteredSubLevel rec = mod.registry().find(uuid)
            .orElseThrow(ERROR_NOT_FOUND::create);
        ServerSubLevel sub = rec.subLevel();

        // Uses the dimension the registry recorded for the sub-level, not the player's, so a
        // teleport can cross dimensions. If the server has no level for that key, the command
        // fails as not found.
        ServerLevel level = ctx.getSource().getServer().getLevel(rec.dimension());
        if (level == null) throw ERROR_NOT_FOUND.create();

        BoundingBox3dc bbox = sub.boundingBox();
        double cx = (bbox.minX() + bbox.maxX()) * 0.5;
        // Two blocks above the top of the sub-level.
        double cy = bbox.maxY() + 2.0;
        double cz = (bbox.minZ() + bbox.maxZ()) * 0.5;

        // Remember where the player was for /shtreimel tp back; only the most recent is kept.
        tpHistory.put(player.getUUID(),
            new BackEntry(
                player.serverLevel().dimension(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()
            ));

        // The history entry is written just before this call, so it holds the player's origin,
        // overwriting any earlier one. The empty relative-flag set makes the coordinates absolute,
        // and the player's current yaw and pitch are kept.
        player.teleportTo(level, cx, cy, cz, Collections.emptySet(),
            player.getYRot(), player.getXRot());

        // Audited only after the teleport call, because the lookups above throw before reaching
        // it.
        mod.auditLog().record("tp", ctx.getSource());

        // Passing true to sendSuccess broadcasts the message to other operators, unlike the
        // private reply from back.
        ctx.getSource().sendSuccess(
            () -> Component.literal("Teleported ")
                .append(Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" to "))
                .append(CommandFormatting.clickableUuid(uuid))
                .append(Component.literal(String.format(Locale.ROOT, " (%.1f, %.1f, %.1f in %s)", cx, cy, cz, rec.dimension().location())).withStyle(ChatFormatting.GRAY)),
            true);
        return 1;
    }

    /**
     * The entry is removed before the level is checked. If its dimension is no longer loaded, the
     * entry is still discarded and the next back fails with ERROR_NO_BACK. back records no new
     * entry, so two backs in a row do not bounce between positions.
     */
    private static int back(CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) throw ERROR_NOT_PLAYER.create();
        BackEntry back = tpHistory.remove(player.getUUID());
        if (back == null) throw ERROR_NO_BACK.create();

        ServerLevel lvl = ctx.getSource().getServer().getLevel(back.dim);
        if (lvl == null) throw ERROR_NO_BACK.create();
        player.teleportTo(lvl, back.x, back.y, back.z, Collections.emptySet(), back.yaw, back.pitch);
        ctx.getSource().sendSuccess(() -> Component.literal("Teleported back."), false);
        return 1;
    }

    /**
     * After this, back fails for every player until a new teleport records a position.
     */
    public static void clearHistory() { tpHistory.clear(); }

    /** Saved position for {@code /shtreimel tp back}. */
    record BackEntry(ResourceKey<Level> dim,
                     double x, double y, double z, float yaw, float pitch) {}
}
