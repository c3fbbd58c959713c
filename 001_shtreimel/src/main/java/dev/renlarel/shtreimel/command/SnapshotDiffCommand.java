/*
 * Compares two snapshot files chosen from the world's shtreimel/snapshots folder and prints what
 * changed between them. The issuer names both files and may give a threshold from 0 to 100, which
 * defaults to 25. diff resolves the names to paths and hands them with the threshold to
 * SnapshotDiff.compare. emit then prints a gold summary line, and row builds one coloured line per
 * appeared, disappeared or changed entry. Tab completion offers only files named snapshot-*.json,
 * and an audit entry is written only when the comparison and all output finish without throwing.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.diagnostics.SnapshotDiff;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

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
 * {@code /shtreimel snapshot diff <a> <b>} — compares two snapshot JSON
 * files (relative to {@code <world>/shtreimel/snapshots/}) and reports
 * additions, removals, and suspect-score changes.
 */
public final class SnapshotDiffCommand {

    private SnapshotDiffCommand() {}

    /**
     * Lists the snapshots folder and suggests only names starting with "snapshot-" and ending with
     * ".json". If the folder is missing, nothing is suggested. Any error while listing is
     * swallowed, so the suggestions added before it are kept and the future is still returned.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_SNAPSHOT_FILES = (ctx, b) -> {
        try {
            Path folder = ctx.getSource().getServer().getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("snapshots");
            if (Files.exists(folder)) {
                // Files.list keeps a directory handle open, so the stream is closed by
                // try-with-resources.
                try (Stream<Path> stream = Files.list(folder)) {
                    stream.map(p -> p.getFileName().toString())
                        .filter(n -> n.startsWith("snapshot-") && n.endsWith(".json"))
                        .forEach(b::suggest);
                }
            }
        } catch (Throwable ignored) {}
        return b.buildFuture();
    };

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Both file arguments use StringArgumentType.word(), which accepts unquoted letters,
        // digits and _ - . +, so a name such as snapshot-x.json fits. The first executes runs with
        // the default threshold of 25, and the nested one reads the explicit value.
        root.then(Commands.literal("snapshot").requires(s -> ShtreimelPermissions.check(s, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.literal("diff")
                .then(Commands.argument("a", StringArgumentType.word()).suggests(SUGGEST_SNAPSHOT_FILES)
                    .then(Commands.argument("b", StringArgumentType.word()).suggests(SUGGEST_SNAPSHOT_FILES)
                        .executes(ctx -> diff(ctx, 25))
                        .then(Commands.argument("threshold", IntegerArgumentType.integer(0, 100))
                            .executes(ctx -> diff(ctx, IntegerArgumentType.getInteger(ctx, "threshold"))))))));
    }

    /**
     * Each argument is resolved against the snapshots folder, so it is a file name relative to
     * that folder, not a full path.
     */
    private static int diff(CommandContext<CommandSourceStack> ctx, int threshold) {
        String aName = StringArgumentType.getString(ctx, "a");
        String bName = StringArgumentType.getString(ctx, "b");
        Path folder = ctx.getSource().getServer().getWorldPath(LevelResource.ROOT).resolve("shtreimel").resolve("snapshots");
        Path aPath = folder.resolve(aName);
        Path bPath = folder.resolve(bName);

        try {
            // emit sits inside the try, so an exception thrown while sending output also counts as
            // a failed diff. IOException is caught first to give the read-specific message, and
            // anything else gets the generic one; both return 0.
            emit(ctx, aName, bName, SnapshotDiff.compare(aPath, bPath, threshold), threshold);
        } catch (IOException ioe) {
            ctx.getSource().sendFailure(Component.literal("Could not read snapshots: " + ioe));
            return 0;
        } catch (Throwable t) {
            ctx.getSource().sendFailure(Component.literal("Diff failed: " + t));
            return 0;
        }

        // Reached only when nothing was thrown, because both catch branches return early.
        Shtreimel.instance().auditLog().record("snapshot.diff", ctx.getSource());
        return 1;
    }

    /**
     * Appeared entries get a green "+ " and disappeared ones a red "- ". Changed entries with a
     * positive delta get a yellow "^ ", and those with zero or a negative delta get an aqua "v ".
     * Only changed rows pass a delta to row, and the others pass null.
     */
    private static void emit(CommandContext<CommandSourceStack> ctx, String aName, String bName,
                             SnapshotDiff.DiffResult result, int threshold) {
        // Passing false as the second argument of sendSuccess keeps these lines from being
        // broadcast to other operators.
        ctx.getSource().sendSuccess(
            () -> Component.literal(String.format(
                "Diff %s vs %s  (delta>=%d):  appeared=%d  disappeared=%d  changed=%d",
                aName, bName, threshold,
                result.appeared().size(), result.disappeared().size(), result.changed().size()))
                .withStyle(ChatFormatting.GOLD),
            false);

        for (SnapshotDiff.SnapshotEntry e : result.appeared()) {
            ctx.getSource().sendSuccess(() -> row(ChatFormatting.GREEN, "+ ", e.dimension(), e.uuid(), e.label(), e.suspectScore(), null), false);
        }
        for (SnapshotDiff.SnapshotEntry e : result.disappeared()) {
            ctx.getSource().sendSuccess(() -> row(ChatFormatting.RED, "- ", e.dimension(), e.uuid(), e.label(), e.suspectScore(), null), false);
        }
        for (SnapshotDiff.ChangedEntry c : result.changed()) {
            ChatFormatting col = c.delta() > 0 ? ChatFormatting.YELLOW : ChatFormatting.AQUA;
            String prefix = c.delta() > 0 ? "^ " : "v ";
            ctx.getSource().sendSuccess(() -> row(col, prefix, c.entry().dimension(), c.entry().uuid(),
                c.entry().label(), c.entry().suspectScore(), c.delta()), false);
        }
    }

    /**
     * If uuidStr does not parse as a UUID, it is shown as plain text instead of a clickable UUID.
     * A null label adds nothing. The delta suffix is added only when delta is non-null, and a "+"
     * is prepended by hand because negative numbers already carry "-": 7 gives "+7", -3 gives "-3"
     * and 0 gives "0".
     */
    private static MutableComponent row(ChatFormatting color, String prefix, String dim, String uuidStr,
                                        String label, int suspect, Integer delta) {
        UUID uuid = null;
        try { uuid = UUID.fromString(uuidStr); } catch (IllegalArgumentException ignored) {}
        MutableComponent line = Component.literal(prefix).withStyle(color);
        line.append(Component.literal("[" + dim + "] ").withStyle(ChatFormatting.DARK_AQUA));
        line.append(uuid != null ? CommandFormatting.clickableUuid(uuid) : Component.literal(uuidStr));
        if (label != null) line.append(Component.literal("  ").append(Component.literal("\"" + label + "\"").withStyle(ChatFormatting.AQUA)));
        line.append(Component.literal("  suspect=").withStyle(ChatFormatting.GRAY)).append(CommandFormatting.suspectScore(suspect));
        if (delta != null) {
            line.append(Component.literal("  delta=").withStyle(ChatFormatting.GRAY))
                .append(Component.literal((delta > 0 ? "+" : "") + delta)
                    .withStyle(delta > 0 ? ChatFormatting.YELLOW : ChatFormatting.AQUA));
        }
        return line;
    }
}
