/*
 * Implements the three `/shtreimel delete` selectors: by UUID through the mod's registry, by block
 * position through the plot under that chunk, and nearest to the executing player within a radius.
 * Each selector resolves one `ServerSubLevel` plus its container and dimension, or fails with the
 * shared not-found error. It then hands off to `performDelete`. That method checks the confirm
 * flag and name token against config and a bypass permission, and snapshots the sub-level's pose,
 * bounds, plot and UUID. It then removes the sub-level through its container and writes an audit
 * record for success or failure before replying in chat.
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
import dev.renlarel.shtreimel.audit.AuditLog;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.time.Instant;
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
 * Three selector-based delete sub-commands. All three feed into
 * {@link #performDelete}, which applies the two-stage confirm policy,
 * calls {@link ServerSubLevelContainer#removeSubLevel}, audit-logs,
 * and formats a success line.
 *
 * <pre>
 * /shtreimel delete uuid &lt;uuid&gt; [--confirm] [&lt;name-token&gt;]
 * /shtreimel delete at &lt;x&gt; &lt;y&gt; &lt;z&gt; [--confirm] [&lt;name-token&gt;]
 * /shtreimel delete nearest [&lt;radius&gt;] [--confirm] [&lt;name-token&gt;]
 * </pre>
 *
 * <p>The {@code --confirm} flag is implemented as a literal argument
 * placed BEFORE the optional name-token argument. Separate executor
 * branches are registered with and without {@code --confirm}.
 */
public final class DeleteCommand {

    /**
     * Raised when the `uuid` word does not parse, so the player sees a readable message instead of
     * a generic command failure.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    /**
     * Shared by every selector for every kind of miss: unknown UUID, a level without a container,
     * an empty plot, a non-server sub-level, or nothing inside the radius.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("No sub-level matched that selector."));
    /**
     * Only the nearest selector raises this, because it measures distance from the executing
     * player's position.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("This subcommand requires a player source."));
    /**
     * First confirm stage, raised when `REQUIRE_CONFIRM` is on, `--confirm` was not given and the
     * source lacks the bypass permission.
     */
    private static final SimpleCommandExceptionType ERROR_CONFIRM_REQUIRED =
            new SimpleCommandExceptionType(Component.literal(
                    "This action requires --confirm (set in server config). "
                            + "Re-run with --confirm appended."));
    /**
     * Second confirm stage, raised only for named sub-levels when `REQUIRE_NAME_CONFIRM` is on and
     * the token does not exactly match the name.
     */
    private static final SimpleCommandExceptionType ERROR_NAME_CONFIRM =
            new SimpleCommandExceptionType(Component.literal(
                    "Sub-level is named; pass the name as the confirm token to proceed."));

    private DeleteCommand() {
    }

    /**
     * @param root the {@code /shtreimel} literal builder
     */
    public static void register(final LiteralArgumentBuilder<CommandSourceStack> root) {
        // In each branch `nameToken` hangs under the `--confirm` literal, so a token always
        // arrives with `confirmed` set to true. `nameToken` uses `string()`, so a quoted name
        // containing spaces can be passed. For `nearest`, `--confirm` is only reachable after an
        // explicit radius, so a confirmed nearest delete always names its radius; the bare form
        // uses 64.
        root.then(Commands.literal("delete")
                .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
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
                                                .executes(ctx -> deleteNearest(ctx, IntegerArgumentType.getInteger(ctx, "radius"), true, StringArgumentType.getString(ctx, "nameToken")))))))
        );
    }

    private static int deleteByUuid(
            final CommandContext<CommandSourceStack> ctx,
            final boolean confirmed,
            final String nameToken
    ) throws CommandSyntaxException {
        // `UUID.fromString` throws `IllegalArgumentException` on malformed text; it is rethrown as
        // a command syntax error.
        final UUID uuid;
        try {
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (final IllegalArgumentException ex) {
            throw ERROR_INVALID_UUID.create();
        }
        // The hit carries its own dimension and container, so this selector can reach sub-levels
        // in any dimension the registry knows, not just the source's level.
        final SubLevelRegistry registry = Shtreimel.instance().registry();
        final SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(uuid)
                .orElseThrow(ERROR_NOT_FOUND::create);
        return performDelete(ctx, hit.dimension(), hit.container(), hit.subLevel(), confirmed, nameToken);
    }

    private static int deleteAt(
            final CommandContext<CommandSourceStack> ctx,
            final boolean confirmed,
            final String nameToken
    ) throws CommandSyntaxException {
        // Resolving through the source lets relative coordinates such as `~ ~ ~` be taken from the
        // executor's position.
        final Coordinates coords = ctx.getArgument("pos", Coordinates.class);
        final BlockPos pos = coords.getBlockPos(ctx.getSource());
        final ServerLevel level = ctx.getSource().getLevel();
        // Only the source's current level is searched; a null container means that level holds no
        // sub-levels.
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            throw ERROR_NOT_FOUND.create();
        }
        // An arithmetic shift by 4 floors block coordinates to chunk coordinates, also for
        // negatives: x=17 gives chunk 1 and x=-1 gives chunk -1.
        final int chunkX = pos.getX() >> 4;
        final int chunkZ = pos.getZ() >> 4;
        final LevelPlot plot = container.getPlot(chunkX, chunkZ);
        // A plot can exist with no sub-level in it; both cases count as not found.
        if (plot == null || plot.getSubLevel() == null) {
            throw ERROR_NOT_FOUND.create();
        }
        // The plot's sub-level must be a `ServerSubLevel` to be removed; any other kind is
        // reported as not found.
        if (!(plot.getSubLevel() instanceof ServerSubLevel sub)) {
            throw ERROR_NOT_FOUND.create();
        }
        return performDelete(ctx, level.dimension(), container, sub, confirmed, nameToken);
    }

    private static int deleteNearest(
            final CommandContext<CommandSourceStack> ctx,
            final int radius,
            final boolean confirmed,
            final String nameToken
    ) throws CommandSyntaxException {
        // Console and command-block sources have no `ServerPlayer` entity, so they cannot use this
        // selector.
        if (!(ctx.getSource().getEntity() instanceof final ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        final ServerLevel level = ctx.getSource().getLevel();
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            throw ERROR_NOT_FOUND.create();
        }
        // `bestDist` starts at `MAX_VALUE`, so the first candidate inside the radius always
        // becomes `best`.
        ServerSubLevel best = null;
        double bestDist = Double.MAX_VALUE;
        final double px = player.getX();
        final double py = player.getY();
        final double pz = player.getZ();
        for (final ServerSubLevel candidate : container.getAllSubLevels()) {
            try {
                final BoundingBox3dc bb = candidate.boundingBox();
                // Distance is taken from the bounding-box centre and compared squared, which
                // avoids a square root. With radius 64 the limit is 4096, so a centre offset by
                // (30, 40, 0) gives 2500 and qualifies. On equal distances the strict `<` keeps
                // the candidate met first.
                final double cx = (bb.minX() + bb.maxX()) * 0.5D;
                final double cy = (bb.minY() + bb.maxY()) * 0.5D;
                final double cz = (bb.minZ() + bb.maxZ()) * 0.5D;
                final double d = (cx - px) * (cx - px) + (cy - py) * (cy - py) + (cz - pz) * (cz - pz);
                if (d > (double) radius * radius) continue;
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                }
            } catch (final Throwable ignored) {
                // skip sub-levels whose bounds can't be read
            }
        }
        // If every candidate was out of range or threw while reading bounds, nothing was chosen.
        if (best == null) {
            throw ERROR_NOT_FOUND.create();
        }
        return performDelete(ctx, level.dimension(), container, best, confirmed, nameToken);
    }

    /** Shared delete-execution path used by all three sub-commands. */
    private static int performDelete(
            final CommandContext<CommandSourceStack> ctx,
            final ResourceKey<Level> dim,
            final ServerSubLevelContainer container,
            final ServerSubLevel sub,
            final boolean confirmed,
            final String nameToken
    ) throws CommandSyntaxException {
        // One bypass check exempts the source from both confirm stages.
        final Shtreimel mod = Shtreimel.instance();
        final boolean canBypassConfirm = ShtreimelPermissions.check(ctx.getSource(), "shtreimel.delete.confirm_bypass", 4);
        // `Boolean.TRUE.equals` treats a null config value as off.
        if (Boolean.TRUE.equals(ShtreimelConfig.REQUIRE_CONFIRM.get()) && !confirmed && !canBypassConfirm) {
            throw ERROR_CONFIRM_REQUIRED.create();
        }
        final String name = sub.getName();
        // Unnamed sub-levels need only the first stage. Matching is exact and case-sensitive, so a
        // token differing only in case is rejected.
        if (Boolean.TRUE.equals(ShtreimelConfig.REQUIRE_NAME_CONFIRM.get())
                && name != null
                && !canBypassConfirm
                && (nameToken == null || !nameToken.equals(name))) {
            throw ERROR_NAME_CONFIRM.create();
        }

        // Snapshot details BEFORE removal.
        final Pose3dc pose = sub.logicalPose();
        // These values feed both audit records and the success line after the sub-level is gone.
        final Vector3dc p = pose.position();
        final BoundingBox3dc bb = sub.boundingBox();
        final ChunkPos plotPos = sub.getPlot().plotPos;
        final UUID subUuid = sub.getUniqueId();

        // Compute plot-grid coords by subtracting the container origin.
        final Vector2i origin = container.getOrigin();
        // The container origin is a `Vector2i`, so its `y` holds the z axis. For example, plot
        // (130, -70) with origin (128, -72) calls `removeSubLevel(2, 2)`.
        try {
            container.removeSubLevel(plotPos.x - origin.x, plotPos.z - origin.y, SubLevelRemovalReason.REMOVED);
        } catch (final RuntimeException re) {
            // A failed removal is still audited, with the exception's simple class name as the
            // outcome. It is then rethrown, so no "ok" record or success message follows.
            mod.auditLog().record(new AuditLog.AuditRecord(
                    "delete",
                    "error:" + re.getClass().getSimpleName(),
                    AuditLog.describeSource(ctx.getSource()),
                    dim, subUuid, name,
                    plotPos.x, plotPos.z,
                    p.x(), p.y(), p.z(),
                    bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ(),
                    Instant.now()
            ));
            throw re;
        }

        // The "ok" record is written only after `removeSubLevel` returned normally.
        mod.auditLog().record(new AuditLog.AuditRecord(
                "delete",
                "ok",
                AuditLog.describeSource(ctx.getSource()),
                dim, subUuid, name,
                plotPos.x, plotPos.z,
                p.x(), p.y(), p.z(),
                bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ(),
                Instant.now()
        ));

        // Passing true also relays the line to other operators. An unnamed sub-level shows as
        // `<unnamed>`, while a real name is quoted so the two cannot be confused. `Locale.ROOT`
        // keeps the formatting the same on every server locale.
        ctx.getSource().sendSuccess(
                () -> Component.literal(String.format(
                        Locale.ROOT,
                        "Deleted sub-level uuid=%s name=%s in %s plot=(%d,%d).",
                        subUuid,
                        name == null ? "<unnamed>" : '"' + name + '"',
                        dim.location(),
                        plotPos.x, plotPos.z
                )),
                true
        );
        // A result of 1 reports one sub-level deleted.
        return 1;
    }
}
