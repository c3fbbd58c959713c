/*
 * Registers the archive subtree under a caller-supplied Brigadier root and turns each leaf into a
 * call on ArchiveManager. Save snapshots a loaded sub-level found in the registry, and list prints
 * archived entries with clickable restore buttons. Restore looks an archive up inside an
 * AsyncTasks job and then performs the restore through server.execute, and prune trims archives to
 * configured caps. Sub-level UUIDs arrive as plain words and go through parseUuid, so a malformed
 * value becomes a command error rather than an uncaught exception. Save and restore record their
 * successful outcomes in the Shtreimel audit log.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.archive.ArchiveManager;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.filter.AuditEvents;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.renlarel.shtreimel.runtime.AsyncTasks;
import dev.ryanhcode.sable.companion.math.Pose3d;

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
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * {@code /shtreimel archive ...}.
 *
 * <p>The node itself is gated by the observe permission (op-level fallback 2).
 * The write side ({@code save / restore / prune}) additionally requires the
 * delete permission (op-level fallback 3).</p>
 */
public final class ArchiveCommand {
	/**
	 * Raised by save when the registry has no entry for the parsed UUID.
	 */
	private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
			new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
	/**
	 * parseUuid converts the IllegalArgumentException from UUID.fromString into this error.
	 */
	private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
			new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
	private static final SimpleCommandExceptionType ERROR_ARCHIVE_NOT_FOUND =
			new SimpleCommandExceptionType(Component.literal("Archive not found."));
	/**
	 * Thrown synchronously by restore only when AsyncTasks.submitUnique does not accept the job;
	 * failures inside the job are reported through sendFailure instead, because the command has
	 * already returned by then.
	 */
	private static final SimpleCommandExceptionType ERROR_RESTORE_FAILED =
			new SimpleCommandExceptionType(Component.literal("Restore failed; see server log."));

	private ArchiveCommand() {}

	/**
	 * Save, restore and prune each add a DELETE check at level 3 on top of the OBSERVE check on
	 * the archive node, so list is the only leaf reachable with observe rights alone.
	 */
	public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
		root.then(Commands.literal("archive")
				// The header node only needs the observe permission; every
				// write subtree independently `requires` its own permission.
				.requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.OBSERVE, 2))
				// `save <uuid> [tag]` is a write.
				.then(Commands.literal("save")
						.requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.DELETE, 3))
						.then(Commands.argument("uuid", StringArgumentType.word())
								.suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
								.executes(ctx -> save(ctx, null))
								.then(Commands.argument("tag", StringArgumentType.word())
										.executes(ctx -> save(ctx, StringArgumentType.getString(ctx, "tag"))))))
				// `list [<uuid> [limit]]` is a read-only query.
				.then(Commands.literal("list")
						.executes(ctx -> list(ctx, null, 25))
						.then(Commands.argument("uuid", StringArgumentType.word())
								.suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
								.executes(ctx -> list(ctx, parseUuid(ctx), 25))
								.then(Commands.argument("limit", IntegerArgumentType.integer(1, 1000))
										.executes(ctx -> list(ctx,
												parseUuid(ctx),
												IntegerArgumentType.getInteger(ctx, "limit"))))))
				// `restore <uuid> <archiveId> [keepUuid | <dim> [at <pos>]]` writes
				.then(Commands.literal("restore")
						.requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.DELETE, 3))
						.then(Commands.argument("uuid", StringArgumentType.word())
								.suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
								.then(Commands.argument("archiveId", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											// Suggestions are computed from the uuid typed so far
											// and offer up to 100 archive ids; if the uuid doesn't
											// parse or listing throws, the catch swallows it and
											// the builder is returned with whatever was added,
											// possibly nothing.
											try {
												UUID uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
												List<ArchiveManager.ArchiveEntry> entries = ArchiveManager.list(
														ctx.getSource().getServer(),
														uuid,
														100);
												for (ArchiveManager.ArchiveEntry e : entries) {
													builder.suggest(e.archiveId());
												}
											} catch (Throwable ignored) {
												// best-effort
											}
											return builder.buildFuture();
										})
										.executes(ctx -> restore(ctx, false, null, null))
										.then(Commands.literal("keepUuid")
												.executes(ctx -> restore(ctx, true, null, null)))
										.then(Commands.argument("dim", DimensionArgument.dimension())
												.executes(ctx -> restore(ctx, false,
														DimensionArgument.getDimension(ctx, "dim").dimension(),
														null))
												.then(Commands.literal("at")
														.then(Commands.argument("pos", BlockPosArgument.blockPos())
																.executes(ctx -> restore(ctx, false,
																		DimensionArgument.getDimension(ctx, "dim").dimension(),
																		BlockPosArgument.getBlockPos(ctx, "pos")))))))))
				// `prune` writes
				.then(Commands.literal("prune")
						.requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.DELETE, 3))
						.executes(ArchiveCommand::prune)));
	}

	/**
	 * tag is null when the optional argument is omitted and is passed through unchanged.
	 */
	private static int save(CommandContext<CommandSourceStack> ctx, String tag) throws CommandSyntaxException {
		UUID uuid = parseUuid(ctx);
		SubLevelRegistry.RegisteredSubLevel entry = Shtreimel.instance().registry()
				.find(uuid)
				.orElseThrow(ERROR_NOT_FOUND::create);
		// Queued off-thread; null means a save is already in flight.
		Path out = ArchiveManager.save(ctx.getSource().getServer(), entry.uuid(), entry.level(), tag);
		// Returning 0 reports no success, and nothing is audited because nothing was queued.
		if (out == null) {
			ctx.getSource().sendSuccess(() ->
					Component.literal("Save already in flight; try again in a moment.")
							.withStyle(ChatFormatting.YELLOW),
					false);
			return 0;
		}
		// Audited only after a save was actually queued.
		Shtreimel.instance().auditLog().log("archive.save", ctx.getSource());
		// The output file name is the archive id shown here and embedded in the restore button's
		// command, where restore reads it back as its archiveId argument.
		String archiveId = out.getFileName().toString();
		MutableComponent msg = Component.literal("Queued archive: ")
				.append(CommandFormatting.copyable(archiveId))
				.append(Component.literal("  "))
				.append(CommandFormatting.runCommandButton(
						"[restore]",
						"/shtreimel archive restore " + uuid + " " + archiveId,
						ChatFormatting.GREEN));
		ctx.getSource().sendSuccess(() -> msg, true);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * A null uuid lists across all sub-levels; limit is 25 by default and 1..1000 when given. The
	 * result is the number of entries printed, or 0 when there are none.
	 */
	private static int list(CommandContext<CommandSourceStack> ctx, UUID uuid, int limit) {
		List<ArchiveManager.ArchiveEntry> entries = ArchiveManager.list(ctx.getSource().getServer(), uuid, limit);
		if (entries.isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.literal("No archives found.")
					.withStyle(ChatFormatting.GRAY), false);
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.literal("Archives" + (uuid == null ? "" : " for " + uuid) + ": " + entries.size())
				.withStyle(ChatFormatting.GOLD), false);
		for (ArchiveManager.ArchiveEntry e : entries) {
			MutableComponent line = Component.literal("  ")
					.append(Component.literal(e.archiveId()).withStyle(ChatFormatting.AQUA))
					.append(Component.literal("  "))
					.append(CommandFormatting.clickableUuid(e.uuid()))
					.append(Component.literal(String.format(Locale.ROOT,
							"  %s  pos=(%.1f,%.1f,%.1f)  ",
							e.dimension().location(),
							e.x(),
							e.y(),
							e.z())).withStyle(ChatFormatting.GRAY))
					.append(CommandFormatting.runCommandButton(
							"[restore]",
							"/shtreimel archive restore " + e.uuid() + " " + e.archiveId(),
							ChatFormatting.GREEN));
			ctx.getSource().sendSuccess(() -> line, false);
		}
		return entries.size();
	}

	/**
	 * The branch chosen sets the flags: a bare restore passes false/null/null, keepUuid passes
	 * true alone, and the dimension branches pass a dimension with an optional position. The
	 * command returns as soon as the job is accepted, and results reach the caller later through
	 * ctx's source.
	 */
	private static int restore(
			CommandContext<CommandSourceStack> ctx,
			boolean keepUuid,
			ResourceKey<Level> overrideDimension,
			BlockPos overridePos) throws CommandSyntaxException {
		UUID uuid = parseUuid(ctx);
		String archiveId = StringArgumentType.getString(ctx, "archiveId");
		MinecraftServer server = ctx.getSource().getServer();
		// The key joins the sub-level UUID and the archive id, so every request for the same pair
		// hands submitUnique the same key.
		String idempotencyKey = "archive.restore:" + uuid + ":" + archiveId;
		boolean submitted = AsyncTasks.submitUnique(idempotencyKey, () -> {
			// The lookup runs inside the submitted job; a missing archive is reported to the
			// source and ends the job without touching the world.
			Optional<ArchiveManager.ArchiveHandle> opened =
					ArchiveManager.find(server, uuid, archiveId);
			ArchiveManager.ArchiveHandle handle = opened.orElse(null);
			if (handle == null) {
				ctx.getSource().sendFailure(Component.literal("Archive not found: " + archiveId));
				return;
			}
			// The restore itself goes through server.execute, which runs it on the server thread,
			// so world changes happen there rather than in the job.
			server.execute(() -> {
				// Without a position the archive keeps its own placement; with one, the pose is
				// centred in the block, e.g. pos (10,64,-3) becomes (10.5,64.5,-2.5), and uses the
				// archived rotation.
				Pose3d override = overridePos == null
						? null
						: new Pose3d(
						new Vector3d(overridePos.getX() + 0.5, overridePos.getY() + 0.5, overridePos.getZ() + 0.5),
						new Quaterniond(handle.entry().rotX(), handle.entry().rotY(), handle.entry().rotZ(), handle.entry().rotW()),
						new Vector3d(0.0, 0.0, 0.0),
						new Vector3d(1.0, 1.0, 1.0));
				// The UUID returned here is the one audited and shown; an empty result means the
				// restore did not happen.
				Optional<UUID> restored = ArchiveManager.restore(server, handle, overrideDimension, override, keepUuid);
				if (restored.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("Restore failed; see server log."));
					return;
				}
				UUID newUuid = restored.get();
				// The record carries the new UUID but the archived entry's dimension and position,
				// not any override; the remaining numeric fields are zero.
				Shtreimel.instance().auditLog().log(new AuditEvents.AuditRecord(
						"archive.restore",
						"ok",
						AuditEvents.actorOf(ctx.getSource()),
						handle.entry().dimension(),
						newUuid,
						handle.entry().tag(),
						0,
						0,
						handle.entry().x(),
						handle.entry().y(),
						handle.entry().z(),
						0.0,
						0.0,
						0.0,
						0.0,
						0.0,
						0.0,
						Instant.now()));
				ctx.getSource().sendSuccess(() -> Component.literal("Restored ")
						.append(CommandFormatting.clickableUuid(newUuid))
						.append(Component.literal(" from archive " + archiveId).withStyle(ChatFormatting.GRAY)), true);
			});
		});
		if (!submitted) {
			throw ERROR_RESTORE_FAILED.create();
		}
		ctx.getSource().sendSuccess(() -> Component.literal("Restore queued; will report on completion."), false);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Caps come from config when it is loaded, otherwise 16 per UUID and 1024 in total; the
	 * command reports the caps used and always returns success.
	 */
	private static int prune(CommandContext<CommandSourceStack> ctx) {
		int maxPerUuid = ShtreimelConfig.SPEC.isLoaded()
				? ShtreimelConfig.ARCHIVE_MAX_PER_UUID.get()
				: 16;
		int maxTotal = ShtreimelConfig.SPEC.isLoaded()
				? ShtreimelConfig.ARCHIVE_MAX_TOTAL.get()
				: 1024;
		ArchiveManager.prune(ctx.getSource().getServer(), maxPerUuid, maxTotal);
		ctx.getSource().sendSuccess(() -> Component.literal(String.format(
				Locale.ROOT,
				"Prune queued (perUuid=%d total=%d).",
				maxPerUuid,
				maxTotal)), true);
		return Command.SINGLE_SUCCESS;
	}

	private static UUID parseUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		try {
			return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
		} catch (IllegalArgumentException e) {
			throw ERROR_INVALID_UUID.create();
		}
	}
}
