/*
 * Registers the audit query subtree and answers each query by scanning the world's
 * shtreimel/audit.log from its start. Each leaf builds a readTail call with one filter (none, a
 * cutoff time, an actor name or a UUID string) and hands it to runQuery. runQuery supplies the
 * match cap, prints hits up to the default display limit and then audits the query itself. Both
 * limits fall back to 50 and 1000 when the config is not loaded.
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
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.filter.LogFilters;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/**
 * {@code /shtreimel audit tail|since|by|uuid ...}.
 *
 * <p>Reads are streamed line-by-line off {@code shtreimel/audit.log}. The
 * matching helpers live in {@link LogFilters}; this class blocks the server
 * tick.</p>
 *
 * <p>The node as a whole is gated by the audit-read permission with an
 * op-level fallback of 3.</p>
 */
public final class AuditCommand {
	/**
	 * Raised by since when LogFilters.parseDuration rejects the text.
	 */
	private static final SimpleCommandExceptionType ERROR_BAD_DURATION =
			new SimpleCommandExceptionType(Component.literal("Bad duration. Examples: 30s, 5m, 2h, 1d"));

	private AuditCommand() {}

	/**
	 * The range accepted for n is fixed from maxLimit() when this tree is built.
	 */
	public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
		root.then(Commands.literal("audit")
				// Header node gate; the leaves don't repeat the check
				// (the subtree already enforces it).
				.requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.AUDIT_READ, 3))
				.then(Commands.literal("tail")
						.executes(ctx -> tail(ctx, defaultLimit()))
						.then(Commands.argument("n", IntegerArgumentType.integer(1, maxLimit()))
								.executes(ctx -> tail(ctx, IntegerArgumentType.getInteger(ctx, "n")))))
				.then(Commands.literal("since")
						.then(Commands.argument("duration", StringArgumentType.word())
								.executes(ctx -> since(ctx, StringArgumentType.getString(ctx, "duration")))))
				.then(Commands.literal("by")
						.then(Commands.argument("name", StringArgumentType.word())
								.executes(ctx -> byName(ctx, StringArgumentType.getString(ctx, "name")))))
				.then(Commands.literal("uuid")
						.then(Commands.argument("uuid", StringArgumentType.word())
								.suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
								.executes(ctx -> byUuid(ctx, StringArgumentType.getString(ctx, "uuid"))))));
	}

	private static int defaultLimit() {
		return ShtreimelConfig.SPEC.isLoaded()
				? ShtreimelConfig.AUDIT_QUERY_DEFAULT_LIMIT.get()
				: 50;
	}

	private static int maxLimit() {
		return ShtreimelConfig.SPEC.isLoaded()
				? ShtreimelConfig.AUDIT_QUERY_MAX_LIMIT.get()
				: 1000;
	}

	/**
	 * The requested count is clamped to the cap runQuery supplies, e.g. n=500 with a max of 200
	 * keeps 200 lines; runQuery then cuts the display to defaultLimit.
	 */
	private static int tail(CommandContext<CommandSourceStack> ctx, int limit) {
		Path path = auditPath(ctx);
		runQuery(ctx, "audit.tail", hitLimit -> readTail(
				path,
				Math.min(limit, hitLimit),
				null,
				null,
				null));
		return Command.SINGLE_SUCCESS;
	}

	private static int since(CommandContext<CommandSourceStack> ctx, String duration) throws CommandSyntaxException {
		long sinceMillis;
		try {
			// The parsed duration is subtracted from the current epoch milliseconds to give the
			// cutoff readTail receives as sinceMillis.
			sinceMillis = System.currentTimeMillis() - LogFilters.parseDuration(duration);
		} catch (IllegalArgumentException e) {
			throw ERROR_BAD_DURATION.create();
		}
		Path path = auditPath(ctx);
		runQuery(ctx, "audit.since", hitLimit -> readTail(path, hitLimit, sinceMillis, null, null));
		return Command.SINGLE_SUCCESS;
	}

	private static int byName(CommandContext<CommandSourceStack> ctx, String name) {
		Path path = auditPath(ctx);
		runQuery(ctx, "audit.by", hitLimit -> readTail(path, hitLimit, null, name, null));
		return Command.SINGLE_SUCCESS;
	}

	private static int byUuid(CommandContext<CommandSourceStack> ctx, String uuid) {
		Path path = auditPath(ctx);
		runQuery(ctx, "audit.uuid", hitLimit -> readTail(path, hitLimit, null, null, uuid));
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * work is called with maxLimit as its match cap, while printing stops at defaultLimit, so the
	 * hit count can exceed the lines shown.
	 */
	private static void runQuery(
			CommandContext<CommandSourceStack> ctx,
			String auditAction,
			IntFunction<List<String>> work) {
		int limit = defaultLimit();
		List<String> hits = work.apply(maxLimit());
		if (hits.isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.literal("No matching audit lines.")
					.withStyle(ChatFormatting.GRAY), false);
		} else {
			ctx.getSource().sendSuccess(() -> Component.literal("Audit hits: " + hits.size())
					.withStyle(ChatFormatting.GOLD), false);
			int idx = 0;
			for (String line : hits) {
				if (idx++ >= limit) {
					int remaining = hits.size() - (idx - 1);
					ctx.getSource().sendSuccess(() -> Component.literal("  ... " + remaining + " more (raise audit.defaultLimit)")
							.withStyle(ChatFormatting.DARK_GRAY), false);
					break;
				}
				ctx.getSource().sendSuccess(() -> Component.literal("  ")
						.append(CommandFormatting.copyable(line)), false);
			}
		}
		// The query is audited after its output, including when nothing matched.
		Shtreimel.instance().auditLog().log(auditAction, ctx.getSource());
	}

	/**
	 * Resolved against the world root, so each world has its own audit log.
	 */
	private static Path auditPath(CommandContext<CommandSourceStack> ctx) {
		return ctx.getSource().getServer().getWorldPath(LevelResource.ROOT)
				.resolve("shtreimel")
				.resolve("audit.log");
	}

	/**
	 * Stream-reads {@code path} and returns the last {@code limit} matching
	 * lines, oldest first.
	 *
	 * <p>Held-memory cap: we keep at most {@code limit} matching lines and
	 * discard older ones as we scan, so the file is always read from the
	 * start.</p>
	 */
	static List<String> readTail(Path path, int limit, Long sinceMillis, String actor, String uuid) {
		// A missing log yields an empty list, which runQuery reports as no matching lines.
		if (!Files.exists(path)) {
			return Collections.emptyList();
		}
		// Capacity limit + 1 covers the moment after addLast and before trimming.
		Deque<String> ring = new ArrayDeque<>(limit + 1);
		try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				if (!LogFilters.matches(line, sinceMillis, actor, uuid)) {
					continue;
				}
				// The deque keeps only the newest matches: with limit 3 and matches a, b, c, d,
				// adding d drops a and leaves b, c, d.
				ring.addLast(line);
				while (ring.size() > limit) {
					ring.pollFirst();
				}
			}
		} catch (IOException e) {
			// A read error is raised, not shown as an empty log; the command reports and logs it.
			throw new UncheckedIOException(e);
		}
		// Copied into an ArrayList in deque order, oldest match first.
		return new ArrayList<>(ring);
	}
}
