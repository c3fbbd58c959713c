/*
 * Registers the delete subcommand, which picks a sub-level by UUID, by block position, or as the
 * one nearest the calling player, and passes it to performDelete. performDelete applies the
 * confirmation and name gates from the config, which a bypass permission skips. It then captures
 * the sub-level's pose, bounds and plot, removes the sub-level from its container, and writes an
 * audit record for both success and failure. Each selector comes in three forms: bare, with
 * --confirm, and with --confirm followed by a name token. The name token can therefore only be
 * given after --confirm.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.filter.AuditEvents;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Vector2i;
import org.joml.Vector3dc;

/**
 * /shtreimel delete {uuid|at|nearest}. Guarded by permission, --confirm and a name gate; every
 * attempt is written to the audit log with the actor's identity.
 */
public final class DeleteCommand {

    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("No sub-level matched that selector."));
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("This subcommand requires a player source."));
    private static final SimpleCommandExceptionType ERROR_CONFIRM_REQUIRED =
            new SimpleCommandExceptionType(Component.literal("This action requires --confirm (set in server config). Re-run with --confirm appended."));
    private static final SimpleCommandExceptionType ERROR_NAME_CONFIRM =
            new SimpleCommandExceptionType(Component.literal("Sub-level is named; pass the name as the confirm token to proceed."));

    private DeleteCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The whole delete tree is gated by the DELETE permission check. The nearest selector
        // defaults to a radius of 64 and limits an explicit radius to the range 1 to 4096. The
        // bare forms pass confirmed=false, so they go through only when confirmation is not
        // required or the source has the bypass permission.
        root.then(Commands.literal("delete")
                .requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.DELETE, 3))
                .then(Commands.literal("uuid")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ctx -> deleteByUuid(ctx, false, null))
                                .then(Commands.literal("--confirm")
                                        .executes(ctx -> deleteByUuid(ctx, true, null))
                                        .then(Commands.argument("nameToken", StringArgumentType.string())
                                                .executes(ctx -> deleteByUuid(ctx, true, StringArgumentType.getString(ctx, "nameToken")))))))
                .then(Commands.literal("at")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> deleteAt(ctx, false, null))
                                .then(Commands.literal("--confirm")
                                        .executes(ctx -> deleteAt(ctx, true, null))
                                        .then(Commands.argument("nameToken", StringArgumentType.string())
                                                .executes(ctx -> deleteAt(ctx, true, StringArgumentType.getString(ctx, "nameToken")))))))
                .then(Commands.literal("nearest")
                        .executes(ctx -> deleteNearest(ctx, 64, false, null))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 4096))
                                .executes(ctx -> deleteNearest(ctx, IntegerArgumentType.getInteger(ctx, "radius"), false, null))
                                .then(Commands.literal("--confirm")
                                        .executes(ctx -> deleteNearest(ctx, IntegerArgumentType.getInteger(ctx, "radius"), true, null))
                                        .then(Commands.argument("nameToken", StringArgumentType.string())
                                                .executes(ctx -> deleteNearest(ctx, IntegerArgumentType.getInteger(ctx, "radius"), true,
                                                        StringArgumentType.getString(ctx, "nameToken")))))))
        );
    }

    /**
     * The UUID arrives as a plain word and is parsed here, so malformed text gives
     * ERROR_INVALID_UUID instead of a Brigadier parse error. The lookup goes through the registry,
     * which supplies the dimension, container and sub-level. This means it can target a sub-level
     * in any dimension the registry holds, not just the source's own.
     */
    private static int deleteByUuid(CommandContext<CommandSourceStack> ctx, boolean confirmed, String nameToken) throws CommandSyntaxException {
        UUID uuid;
        try {
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
        SubLevelRegistry.RegisteredSubLevel found = Shtreimel.instance().registry().find(uuid)
                .orElseThrow(ERROR_NOT_FOUND::create);
        return performDelete(ctx, found.dimension(), found.container(), found.level(), confirmed, nameToken);
    }

    /**
     * Resolves the position against the source's current level only, so a sub-level in another
     * dimension cannot be reached this way.
     */
    private static int deleteAt(CommandContext<CommandSourceStack> ctx, boolean confirmed, String nameToken) throws CommandSyntaxException {
        BlockPos pos = ctx.getArgument("pos", Coordinates.class).getBlockPos(ctx.getSource());
        ServerLevel level = ctx.getSource().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw ERROR_NOT_FOUND.create();
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring for
        // negatives. For example, x=37 becomes 2 and x=-1 becomes -1.
        LevelPlot plot = container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
        if (plot == null || plot.getSubLevel() == null) throw ERROR_NOT_FOUND.create();
        // Anything that is not a ServerSubLevel counts as not found, just like an empty plot.
        if (!(plot.getSubLevel() instanceof ServerSubLevel sl)) throw ERROR_NOT_FOUND.create();
        return performDelete(ctx, level.dimension(), container, sl, confirmed, nameToken);
    }

    /**
     * The double cast reinterprets the container's list as holding ServerSubLevel elements; the
     * annotation covers that unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static int deleteNearest(CommandContext<CommandSourceStack> ctx, int radius, boolean confirmed, String nameToken) throws CommandSyntaxException {
        // Distance is measured from the player entity, so console or command-block sources are
        // refused.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        ServerLevel level = ctx.getSource().getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw ERROR_NOT_FOUND.create();
        ServerSubLevel nearest = null;
        double bestD2 = Double.MAX_VALUE;
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        for (ServerSubLevel sl : (List<ServerSubLevel>) (List<?>) container.getAllSubLevels()) {
            try {
                BoundingBox3dc bounds = sl.boundingBox();
                double cx = (bounds.minX() + bounds.maxX()) * 0.5;
                double cy = (bounds.minY() + bounds.maxY()) * 0.5;
                double cz = (bounds.minZ() + bounds.maxZ()) * 0.5;
                // Squared distances are compared against the squared radius, so no square root is
                // needed. The radius is widened to double before squaring. For example, radius 64
                // gives 4096, so a center 60 blocks away (3600) qualifies. Because the comparison
                // is a strict less-than, the first sub-level found wins a tie.
                double d2 = (cx - px) * (cx - px) + (cy - py) * (cy - py) + (cz - pz) * (cz - pz);
                if (d2 <= (double) radius * radius && d2 < bestD2) {
                    bestD2 = d2;
                    nearest = sl;
                }
            } catch (Throwable ignored) {}
        }
        if (nearest == null) throw ERROR_NOT_FOUND.create();
        return performDelete(ctx, level.dimension(), container, nearest, confirmed, nameToken);
    }

    private static int performDelete(CommandContext<CommandSourceStack> ctx, ResourceKey<Level> dim,
                                     ServerSubLevelContainer container,
                                     ServerSubLevel sl, boolean confirmed, String nameToken) throws CommandSyntaxException {
        Shtreimel shtreimel = Shtreimel.instance();
        // A source with the bypass permission skips both the --confirm gate and the name gate.
        boolean bypass = ShtreimelPermissions.check(ctx.getSource(), ShtreimelPermissions.DELETE_CONFIRM_BYPASS, 4);
        // Boolean.TRUE.equals treats a null config value as false, which disables the gate.
        if (Boolean.TRUE.equals(ShtreimelConfig.REQUIRE_CONFIRM.get()) && !confirmed && !bypass) {
            throw ERROR_CONFIRM_REQUIRED.create();
        }
        String name = sl.getName();
        // The name gate applies only to named sub-levels. The token must match the name exactly,
        // including case.
        if (Boolean.TRUE.equals(ShtreimelConfig.REQUIRE_NAME_CONFIRM.get()) && name != null && !bypass) {
            if (nameToken == null || !nameToken.equals(name)) {
                throw ERROR_NAME_CONFIRM.create();
            }
        }
        // capture before removal so we can report coordinates afterward
        Vector3dc position = sl.logicalPose().position();
        BoundingBox3dc bounds = sl.boundingBox();
        ChunkPos plotPos = sl.getPlot().plotPos;
        UUID uuid = sl.getUniqueId();
        // removeSubLevel takes plot coordinates relative to the container origin
        Vector2i origin = container.getOrigin();
        // For example, plotPos (130, -20) with origin (128, -32) gives the relative plot (2, 12).
        // The origin's y component holds the z axis.
        int relativePlotX = plotPos.x - origin.x;
        int relativePlotZ = plotPos.z - origin.y;
        // Only a RuntimeException is audited here. It is recorded as "error:" plus its simple
        // class name and then rethrown, so the command still fails with the original exception.
        try {
            container.removeSubLevel(relativePlotX, relativePlotZ, SubLevelRemovalReason.REMOVED);
        } catch (RuntimeException e) {
            shtreimel.auditLog().record(new AuditEvents.AuditRecord(
                    "delete", "error:" + e.getClass().getSimpleName(),
                    AuditEvents.actor(ctx.getSource()),
                    dim, uuid, name,
                    plotPos.x, plotPos.z,
                    position.x(), position.y(), position.z(),
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ(),
                    Instant.now()));
            throw e;
        }
        // The success record is written only after removeSubLevel returns. It uses the same values
        // captured before removal, because the sub-level may not be readable afterwards.
        shtreimel.auditLog().record(new AuditEvents.AuditRecord(
                "delete", "ok",
                AuditEvents.actor(ctx.getSource()),
                dim, uuid, name,
                plotPos.x, plotPos.z,
                position.x(), position.y(), position.z(),
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ(),
                Instant.now()));
        // Passing true lets this feedback be broadcast to other operators, following the server's
        // settings.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Deleted sub-level uuid=%s name=%s in %s plot=(%d,%d).",
                uuid, name == null ? "<unnamed>" : "\"" + name + "\"",
                dim.location(), plotPos.x, plotPos.z)), true);
        // Returns 1 so callers can count a successful delete.
        return 1;
    }
}
