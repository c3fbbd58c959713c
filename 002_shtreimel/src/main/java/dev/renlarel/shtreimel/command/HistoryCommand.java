/*
 * Adds a history subcommand that prints recent sub-level lifecycle events from the mod's
 * LifecycleJournal, newest first, one formatted line per entry. Entries can be limited to a single
 * sub-level UUID and capped by a count, which defaults to 20 and is bounded to 1..1000. Each line
 * shows the journal action, tick, reason and caller alongside the entry's diagnostic snapshot. The
 * command result is the number of entries shown, or 0 when none match.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.LifecycleJournal;
import dev.renlarel.shtreimel.observability.SubLevelDiagnostics;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class HistoryCommand {

    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    private HistoryCommand() {}

    /**
     * Accepted forms are history, history limit N, history <uuid> and history <uuid> N. The
     * literal "limit" is needed because a bare word after history is taken as the uuid argument,
     * so "history 50" would fail as an invalid UUID.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("history")
                .requires(src -> ShtreimelPermissions.check(src, "shtreimel.observe", 2))
                .executes(ctx -> show(ctx, null, 20))
                .then(Commands.literal("limit")
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 1_000))
                                .executes(ctx -> show(ctx, null, IntegerArgumentType.getInteger(ctx, "limit")))))
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                        .executes(ctx -> show(ctx, parseUuid(ctx), 20))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 1_000))
                                .executes(ctx -> show(ctx, parseUuid(ctx), IntegerArgumentType.getInteger(ctx, "limit"))))));
    }

    /**
     * The unfiltered forms pass a null uuid, and filtering and ordering are left to the journal's
     * recent method.
     */
    private static int show(CommandContext<CommandSourceStack> ctx, UUID uuid, int requested) {
        List<LifecycleJournal.Entry> entries =
                Shtreimel.instance().lifecycleJournal().recent(uuid, requested);
        if (entries.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No matching lifecycle history retained.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Recent Sable lifecycle events (newest first): " + entries.size())
                .withStyle(ChatFormatting.GOLD), false);
        for (LifecycleJournal.Entry entry : entries) {
            SubLevelDiagnostics.Snapshot snap = entry.snapshot();
            // ADDED entries are green and every other action is red.
            ChatFormatting color = entry.action() == LifecycleJournal.Action.ADDED
                    ? ChatFormatting.GREEN : ChatFormatting.RED;
            // Null name, reason and caller are replaced by placeholders. Locale.ROOT keeps the
            // coordinates in the form (12.3,64.0,-5.5) with a dot decimal separator on any locale.
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                            "  %s tick=%d dim=%s uuid=%s name=%s reason=%s pos=(%.1f,%.1f,%.1f) bodyValid=%s massValid=%s caller=%s",
                            entry.action(), entry.serverTick(), snap.dimension().location(), snap.uuid(),
                            snap.name() == null ? "<unnamed>" : snap.name(),
                            entry.reason() == null ? "-" : entry.reason(),
                            snap.centerX(), snap.centerY(), snap.centerZ(),
                            snap.bodyValid(), snap.massValid(),
                            entry.caller() == null ? "-" : entry.caller()))
                            .withStyle(color), false);
        }
        return entries.size();
    }

    /**
     * Called inside the executes lambdas before show runs, so a malformed uuid aborts with a
     * syntax error and no journal lookup happens.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException ignored) {
            throw ERROR_INVALID_UUID.create();
        }
    }
}
