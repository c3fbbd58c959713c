/*
 * Adds a `snapshot diff` subcommand that resolves two snapshot file names inside the world's
 * shtreimel/snapshots folder, hands both paths and a threshold to SnapshotDiff, and prints the
 * result as chat lines. Tab completion lists matching files from the same folder. The command
 * method validates and resolves the names, runs the diff, then calls the printer, which builds one
 * summary line and one formatted row per entry through the row helper. The audit log is written
 * only after printing succeeds.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.observability.SnapshotDiff;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.renlarel.shtreimel.util.SafeFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.storage.LevelResource;

/**
 * `/shtreimel snapshot diff &lt;a&gt; &lt;b&gt; [threshold]`. Accepts two snapshot
 * file names (in `world/shtreimel/snapshots/`), parses each, prints the added /
 * removed / changed sets above the suspect-delta threshold.
 */
public final class SnapshotDiffCommand {

    private SnapshotDiffCommand() {}

    /**
     * Suggests only names that start with snapshot- and end in .json, although diff itself accepts
     * any .json name. Any error while listing, such as an unreadable folder, is swallowed so
     * completion just offers nothing; the builder future is returned in every case.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_SNAPSHOT_FILES = (ctx, b) -> {
        try {
            Path dir = ctx.getSource().getServer().getWorldPath(LevelResource.ROOT)
                    .resolve("shtreimel").resolve("snapshots");
            if (Files.exists(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.map(p -> p.getFileName().toString())
                            .filter(n -> n.startsWith("snapshot-") && n.endsWith(".json"))
                            .forEach(b::suggest);
                }
            }
        } catch (Throwable ignored) {}
        return b.buildFuture();
    };

    /**
     * Registers snapshot diff with two word arguments and an optional threshold limited to 0..100;
     * when the threshold is omitted the diff runs with 25. The permission check sits on the
     * snapshot literal, so it covers every node beneath it.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("snapshot")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.literal("diff")
                .then(Commands.argument("a", StringArgumentType.word()).suggests(SUGGEST_SNAPSHOT_FILES)
                    .then(Commands.argument("b", StringArgumentType.word()).suggests(SUGGEST_SNAPSHOT_FILES)
                        .executes(ctx -> diff(ctx, 25))
                        .then(Commands.argument("threshold", IntegerArgumentType.integer(0, 100))
                            .executes(ctx -> diff(ctx, IntegerArgumentType.getInteger(ctx, "threshold")))
                        )
                    )
                )
            )
        );
    }

    private static int diff(CommandContext<CommandSourceStack> ctx, int threshold) {
        String aName = StringArgumentType.getString(ctx, "a");
        String bName = StringArgumentType.getString(ctx, "b");
        Path dir = ctx.getSource().getServer().getWorldPath(LevelResource.ROOT)
                .resolve("shtreimel").resolve("snapshots");
        Path aPath;
        Path bPath;
        try {
            // Both names are checked together, so one bad suffix fails the whole command with a
            // single message before any path is resolved.
            if (!aName.endsWith(".json") || !bName.endsWith(".json")) {
                throw new IllegalArgumentException("Snapshot diff only accepts .json files");
            }
            // Resolution failures are expected as IllegalArgumentException, and its message is
            // shown to the issuer as the failure text.
            aPath = SafeFiles.resolveManagedChild(dir, aName);
            bPath = SafeFiles.resolveManagedChild(dir, bName);
        } catch (IllegalArgumentException invalidPath) {
            ctx.getSource().sendFailure(Component.literal(invalidPath.getMessage()));
            return 0;
        }
        // emit runs inside the same try, so an exception while printing is reported as a diff
        // failure and also skips the audit record.
        try {
            emit(ctx, aName, bName, SnapshotDiff.diff(aPath, bPath, threshold), threshold);
        } catch (IOException io) {
            ctx.getSource().sendFailure(Component.literal("Could not read snapshots: " + io));
            return 0;
        } catch (Throwable t) {
            ctx.getSource().sendFailure(Component.literal("Diff failed: " + t));
            return 0;
        }
        // Reached only when both parsing and printing completed.
        Shtreimel.instance().auditLog().recordObserve("snapshot.diff", ctx.getSource());
        return Command.SINGLE_SUCCESS;
    }

    private static void emit(CommandContext<CommandSourceStack> ctx, String aName, String bName,
                             SnapshotDiff.Result result, int threshold) {
        // Passing false to sendSuccess keeps these lines from being broadcast to other operators.
        // The header reports the threshold and the size of each of the three sets.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                        "Diff %s vs %s  (delta>=%d):  appeared=%d  disappeared=%d  changed=%d",
                        aName, bName, threshold,
                        result.appeared().size(), result.disappeared().size(), result.changed().size()
                )).withStyle(ChatFormatting.GOLD),
                false);
        for (var e : result.appeared()) {
            ctx.getSource().sendSuccess(() -> row(
                    ChatFormatting.GREEN, "+ ",
                    e.dim(), e.uuid(), e.name(), e.suspect(), null), false);
        }
        for (var e : result.disappeared()) {
            ctx.getSource().sendSuccess(() -> row(
                    ChatFormatting.RED, "- ",
                    e.dim(), e.uuid(), e.name(), e.suspect(), null), false);
        }
        // A changed entry is drawn from its after-state; a positive delta gets ^ in yellow, while
        // a zero or negative delta gets v in aqua.
        for (var c : result.changed()) {
            String prefix = c.suspectDelta() > 0 ? "^ " : "v ";
            ChatFormatting color = c.suspectDelta() > 0 ? ChatFormatting.YELLOW : ChatFormatting.AQUA;
            ctx.getSource().sendSuccess(() -> row(
                    color, prefix,
                    c.after().dim(), c.after().uuid(), c.after().name(),
                    c.after().suspect(), c.suspectDelta()), false);
        }
    }

    /**
     * Builds one chat row: prefix, bracketed dimension, UUID, optional quoted name, suspect score
     * and, for changed entries only, the delta; appeared and disappeared rows pass null for delta.
     */
    private static MutableComponent row(
            ChatFormatting color, String prefix, String dim, String uuidStr, String name,
            int suspect, Integer delta) {
        // parse uuid string back to UUID for the clickable widget
        UUID uuid = null;
        // A string that is not a UUID falls back to plain text below instead of failing the row.
        try { uuid = UUID.fromString(uuidStr); } catch (IllegalArgumentException ignored) {}
        var line = Component.literal(prefix).withStyle(color);
        line.append(Component.literal("[" + dim + "] ").withStyle(ChatFormatting.DARK_AQUA));
        if (uuid != null) line.append(CommandFormatting.clickableUuid(uuid));
        else line.append(Component.literal(uuidStr));
        if (name != null) line.append(Component.literal("  ").append(
                Component.literal("\"" + name + "\"").withStyle(ChatFormatting.AQUA)));
        line.append(Component.literal("  suspect=").withStyle(ChatFormatting.GRAY))
            .append(CommandFormatting.suspectScore(suspect));
        // Positive deltas get an explicit plus sign, so 12 prints as +12 in yellow, -5 as -5 in
        // aqua, and 0 as 0 in aqua.
        if (delta != null) line.append(Component.literal("  delta=").withStyle(ChatFormatting.GRAY))
            .append(Component.literal((delta > 0 ? "+" : "") + delta)
                .withStyle(delta > 0 ? ChatFormatting.YELLOW : ChatFormatting.AQUA));
        return line;
    }

}
