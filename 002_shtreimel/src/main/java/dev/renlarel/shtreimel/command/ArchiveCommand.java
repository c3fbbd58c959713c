/*
 * Builds the archive command subtree and runs each verb against SubLevelArchive, the loaded
 * sub-level registry and the audit log. Every verb first needs observe permission at level 2;
 * save, restore and prune add a delete check at level 3, while list and verify stay observe-only.
 * UUIDs arrive as plain words and are checked by parseUuid, so bad input surfaces as a command
 * syntax error. Restore runs in two stages: the archive is read inside a task handed to OpsAsync,
 * then applied through server.execute. After that the restored sub-level is looked up again to
 * write a full audit record. Save and verify write only debug observe lines.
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
import dev.renlarel.shtreimel.archive.SubLevelArchive;
import dev.renlarel.shtreimel.audit.AuditLog;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.renlarel.shtreimel.util.OpsAsync;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Brigadier tree for {@code /shtreimel archive ...}.
 *
 * <p>Implements:
 * <ul>
 *   <li>{@code save <uuid> [tag]} — operator-initiated save.</li>
 *   <li>{@code list [<uuid> [<limit>]]} — enumerate archives.</li>
 *   <li>{@code verify <uuid> <archiveId>} — check the archive and report its size and SHA-256.</li>
 *   <li>{@code restore <uuid> <archiveId> [keepUuid | <dim> [at <pos>]]} — off-thread load +
 *       tick-thread apply; with an explicit position the prototype transform is built from the archive's
 *       recorded orientation.</li>
 *   <li>{@code prune} — operator-initiated trim against the configured caps.</li>
 * </ul>
 *
 * <p>All destructive verbs are gated by {@code shtreimel.delete}; observe-only verbs by {@code shtreimel.observe}.
 */
public final class ArchiveCommand
{
    /**
     * Raised by save when the registry holds no loaded sub-level with the parsed UUID.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));

    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    private static final SimpleCommandExceptionType ERROR_ARCHIVE_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("Archive not found."));

    /**
     * Raised when OpsAsync does not accept the restore task, meaning nothing was queued.
     */
    private static final SimpleCommandExceptionType ERROR_RESTORE_FAILED =
            new SimpleCommandExceptionType(Component.literal("Restore failed; see server log."));

    private ArchiveCommand()
    {
    }

    public static void register(final LiteralArgumentBuilder<CommandSourceStack> root)
    {
        // The observe requirement on the archive node also hides every child, so delete-gated
        // verbs need both checks to pass. list defaults to 25 entries and accepts a limit of 1 to
        // 1000. The restore branches (no option, keepUuid, a dimension, or a dimension plus at
        // <pos>) map onto the four argument combinations of restore.
        root.then(Commands.literal("archive")
                .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
                // ---- save ----
                .then(Commands.literal("save")
                        .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ctx -> save(ctx, null))
                                .then(Commands.argument("tag", StringArgumentType.word())
                                        .executes(ctx -> save(ctx, StringArgumentType.getString(ctx, "tag"))))))
                // ---- list ----
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx, null, 25))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ctx -> list(ctx, parseUuid(ctx), 25))
                                .then(Commands.argument("limit", IntegerArgumentType.integer(1, 1000))
                                        .executes(ctx -> list(ctx, parseUuid(ctx), IntegerArgumentType.getInteger(ctx, "limit"))))))
                // ---- verify ----
                .then(Commands.literal("verify")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .then(Commands.argument("archiveId", StringArgumentType.word())
                                        .executes(ArchiveCommand::verify))))
                // ---- restore ----
                .then(Commands.literal("restore")
                        .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .then(Commands.argument("archiveId", StringArgumentType.word())
                                        .suggests((ctx, b) ->
                                        {
                                            // Suggest archive ids for this uuid (best effort; empty if UUID parse fails).
                                            try
                                            {
                                                // Reads the uuid typed so far. While it is
                                                // incomplete, fromString throws and the catch below
                                                // leaves the suggestions empty.
                                                final UUID u = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
                                                // Offers at most 100 archive ids for that sub-level.
                                                for (final SubLevelArchive.ArchiveEntry e : SubLevelArchive.list(ctx.getSource().getServer(), u, 100))
                                                {
                                                    b.suggest(e.archiveId());
                                                }
                                            }
                                            catch (final Throwable ignored) { }
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> restore(ctx, false, null, null))
                                        .then(Commands.literal("keepUuid")
                                                .executes(ctx -> restore(ctx, true, null, null)))
                                        .then(Commands.argument("dim", DimensionArgument.dimension())
                                                .executes(ctx -> restore(ctx, false, DimensionArgument.getDimension(ctx, "dim").dimension(), null))
                                                .then(Commands.literal("at")
                                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                                .executes(ctx -> restore(ctx, false,
                                                                        DimensionArgument.getDimension(ctx, "dim").dimension(),
                                                                        BlockPosArgument.getBlockPos(ctx, "pos")))))))))
                // ---- prune ----
                .then(Commands.literal("prune")
                        .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
                        .executes(ctx -> prune(ctx))));
    }

    private static int save(final CommandContext<CommandSourceStack> ctx, final @Nullable String tag) throws CommandSyntaxException
    {
        // The sub-level must be currently loaded; an unknown or unloaded UUID ends in
        // ERROR_NOT_FOUND before anything is saved.
        final UUID uuid = parseUuid(ctx);
        final SubLevelRegistry registry = Shtreimel.instance().registry();
        final SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(uuid).orElseThrow(ERROR_NOT_FOUND::create);
        final Path dir = SubLevelArchive.save(ctx.getSource().getServer(), hit.dimension(), hit.subLevel(), tag);
        // A null directory is treated as a save already in flight, reported in yellow with result
        // 0 and no observe line.
        if (dir == null)
        {
            ctx.getSource().sendSuccess(() -> Component.literal("Save already in flight; try again in a moment.")
                    .withStyle(ChatFormatting.YELLOW), false);
            return 0;
        }
        // Only a debug observe line is logged here; saves get no full AuditRecord.
        Shtreimel.instance().auditLog().recordObserve("archive.save", ctx.getSource());
        // The archive id shown to the user is the last path element of the returned directory,
        // which restore and verify later take back as archiveId.
        final String archiveId = dir.getFileName().toString();
        final MutableComponent line = Component.literal("Queued archive: ")
                .append(CommandFormatting.copyable(archiveId))
                .append(Component.literal("  "))
                .append(CommandFormatting.runCommandButton("[restore]", "/shtreimel archive restore " + uuid + " " + archiveId, ChatFormatting.GREEN));
        // The true flag also broadcasts the result to other operators.
        ctx.getSource().sendSuccess(() -> line, true);
        return 1;
    }

    private static int list(final CommandContext<CommandSourceStack> ctx,
                            final @Nullable UUID uuid,
                            final int limit)
    {
        // A null uuid lists archives of every sub-level, up to limit entries.
        final List<SubLevelArchive.ArchiveEntry> entries = SubLevelArchive.list(ctx.getSource().getServer(), uuid, limit);
        if (entries.isEmpty())
        {
            ctx.getSource().sendSuccess(() -> Component.literal("No archives found.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Archives" + (uuid == null ? "" : (" for " + uuid)) + ": " + entries.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (final SubLevelArchive.ArchiveEntry e : entries)
        {
            final MutableComponent line = Component.literal("  ")
                    .append(Component.literal(e.archiveId()).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal("  "))
                    .append(CommandFormatting.clickableUuid(e.uuid()))
                    .append(Component.literal(String.format(Locale.ROOT, "  %s  pos=(%.1f,%.1f,%.1f)  ",
                            e.dimension().location(), e.posX(), e.posY(), e.posZ())).withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.runCommandButton("[restore]", "/shtreimel archive restore " + e.uuid() + " " + e.archiveId(), ChatFormatting.GREEN));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        // The command result is the number of entries shown, so 0 means none matched.
        return entries.size();
    }

    private static int restore(final CommandContext<CommandSourceStack> ctx,
                               final boolean keepUuid,
                               final @Nullable ResourceKey<Level> targetDim,
                               final @Nullable BlockPos atPos) throws CommandSyntaxException
    {
        // Arguments are read on the command thread before queueing. The task closes over ctx and
        // its source to report back later.
        final UUID uuid = parseUuid(ctx);
        final String archiveId = StringArgumentType.getString(ctx, "archiveId");
        final MinecraftServer server = ctx.getSource().getServer();
        // The task key joins uuid and archive id, e.g. archive.restore:<uuid>:<id>. submit returns
        // false when it does not take the task.
        final boolean accepted = OpsAsync.submit("archive.restore:" + uuid + ":" + archiveId, () ->
        {
            // The read runs inside the OpsAsync task, before the hop to server.execute. An empty
            // result reports the missing archive and stops before anything is applied.
            final SubLevelArchive.LoadedArchive loaded = SubLevelArchive.read(server, uuid, archiveId).orElse(null);
            if (loaded == null)
            {
                ctx.getSource().sendFailure(Component.literal("Archive not found: " + archiveId));
                return;
            }
            // Applying the loaded archive to the world is handed to server.execute, so it runs on
            // the server's own thread.
            server.execute(() ->
            {
                // Without at <pos> the pose stays null. With it, the block position is centred:
                // pos 10,64,-3 becomes 10.5,64.5,-2.5, oriented by the quaternion stored in the
                // archive metadata, with a zero vector and a 1,1,1 vector as the remaining pose
                // parts.
                final @Nullable Pose3d pose = atPos == null
                        ? null
                        : new Pose3d(
                                new Vector3d(atPos.getX() + 0.5, atPos.getY() + 0.5, atPos.getZ() + 0.5),
                                new Quaterniond(loaded.meta().orientX(), loaded.meta().orientY(),
                                        loaded.meta().orientZ(), loaded.meta().orientW()),
                                new Vector3d(0, 0, 0),
                                new Vector3d(1, 1, 1));
                // targetDim is null unless a dimension was given, and keepUuid is true only for
                // the keepUuid literal.
                final Optional<UUID> resultUuid = SubLevelArchive.applyOnTickThread(
                        server, loaded, targetDim, pose, keepUuid);
                // An empty result ends with a failure message and writes no audit record.
                if (resultUuid.isEmpty())
                {
                    ctx.getSource().sendFailure(Component.literal("Restore failed; see server log."));
                    return;
                }
                final UUID newId = resultUuid.get();
                // The new sub-level is looked up again to gather plot, pose and bounding box for
                // the audit record. If it isn't found, the audit entry is skipped but success is
                // still reported.
                final SubLevelRegistry.DimensionAndSubLevel restored = Shtreimel.instance().registry()
                        .findByUuid(newId).orElse(null);
                if (restored != null)
                {
                    final ServerSubLevel subLevel = restored.subLevel();
                    final Vector3d pos = subLevel.logicalPose().position();
                    final BoundingBox3dc bb = subLevel.boundingBox();
                    final ChunkPos plot = subLevel.getPlot().plotPos;
                    Shtreimel.instance().auditLog().record(new AuditLog.AuditRecord(
                            "archive.restore", "ok",
                            AuditLog.describeSource(ctx.getSource()),
                            restored.dimension(), newId, subLevel.getName(),
                            plot.x, plot.z,
                            pos.x(), pos.y(), pos.z(),
                            bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ(),
                            Instant.now()));
                }
                ctx.getSource().sendSuccess(() -> Component.literal("Restored ")
                        .append(CommandFormatting.clickableUuid(newId))
                        .append(Component.literal(" from archive " + archiveId).withStyle(ChatFormatting.GRAY)), true);
            });
        });
        // If the task was not accepted, this becomes a command error and no restore happens.
        if (!accepted)
        {
            throw ERROR_RESTORE_FAILED.create();
        }
        // Returning 1 only means the restore was queued; the outcome arrives later as a separate
        // message.
        ctx.getSource().sendSuccess(() -> Component.literal("Restore queued; will report on completion."), false);
        return 1;
    }

    private static int verify(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
    {
        final UUID uuid = parseUuid(ctx);
        final String archiveId = StringArgumentType.getString(ctx, "archiveId");
        // An invalid archive reports the verification message and returns 0. A valid one shows the
        // size and SHA-256 computed by the check.
        final SubLevelArchive.Verification v = SubLevelArchive.verify(ctx.getSource().getServer(), uuid, archiveId);
        if (!v.valid())
        {
            ctx.getSource().sendFailure(Component.literal("Archive verification failed: " + v.message()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "Archive verified: %s bytes=%d sha256=%s", v.message(), v.actualBytes(), v.actualSha256()))
                .withStyle(ChatFormatting.GREEN), false);
        // The observe line is logged only after a successful verification.
        Shtreimel.instance().auditLog().recordObserve("archive.verify", ctx.getSource());
        return 1;
    }

    private static int prune(final CommandContext<CommandSourceStack> ctx)
    {
        // Config values are used only once the spec is loaded; otherwise fixed defaults of 16 per
        // UUID and 1024 in total apply.
        final int perUuid = ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.ARCHIVE_MAX_PER_UUID.get() : 16;
        final int total = ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.ARCHIVE_MAX_TOTAL.get() : 1024;
        SubLevelArchive.prune(ctx.getSource().getServer(), perUuid, total);
        // The reply says queued and the command returns 1 without waiting for any result from
        // prune.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "Prune queued (perUuid=%d total=%d).", perUuid, total)), true);
        return 1;
    }

    private static UUID parseUuid(final CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
    {
        try
        {
            // The uuid argument is a plain word, so malformed text is rejected here rather than by
            // Brigadier. The IllegalArgumentException from fromString becomes the invalid-UUID
            // command error.
            return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        }
        catch (final IllegalArgumentException ex)
        {
            throw ERROR_INVALID_UUID.create();
        }
    }
}
