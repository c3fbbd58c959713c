/*
 * Registers `/shtreimel forces start|show|stop`. Each action parses a UUID and delegates to the
 * mod's `ForceTelemetry` together with the server and registry. `start` turns the telemetry's
 * `StartResult` into errors or a started or restarted message. `show` prints a summary line plus
 * one line per force group. `stop` reports whether a profile was active. Default and maximum
 * durations come from config, with fixed fallbacks when it is unavailable.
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
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.ForceTelemetry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Command surface for bounded per-sublevel force profiling. */
public final class ForcesCommand {

    /**
     * Shared by all three subcommands through `parseUuid`.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("No loaded sub-level has that UUID."));
    /**
     * Raised when the telemetry refuses a new profile with `CAP_REACHED`.
     */
    private static final SimpleCommandExceptionType ERROR_CAP =
            new SimpleCommandExceptionType(Component.literal("Force-profile concurrency cap reached."));

    private ForcesCommand() {
    }

    public static void register(final LiteralArgumentBuilder<CommandSourceStack> root) {
        // The observe permission gates the whole node, so `show` needs only that. `start` and
        // `stop` additionally require the profile permission. `defaultDuration()` runs at
        // execution time, so config changes apply without re-registering.
        root.then(Commands.literal("forces")
                .requires(source -> ShtreimelPermissions.check(source, "shtreimel.observe", 2))
                .then(Commands.literal("start")
                        .requires(source -> ShtreimelPermissions.check(source, "shtreimel.profile", 3))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ctx -> start(ctx, defaultDuration()))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                        .executes(ctx -> start(ctx, IntegerArgumentType.getInteger(ctx, "seconds"))))))
                .then(Commands.literal("show")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ForcesCommand::show)))
                .then(Commands.literal("stop")
                        .requires(source -> ShtreimelPermissions.check(source, "shtreimel.profile", 3))
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(ForcesCommand::stop))));
    }

    private static int start(final CommandContext<CommandSourceStack> context, final int seconds)
            throws CommandSyntaxException {
        final UUID uuid = parseUuid(context);
        final Shtreimel mod = Shtreimel.instance();
        final CommandSourceStack source = context.getSource();
        // Console sources have no entity, so the owner UUID passed on is null while the text name
        // still identifies the caller.
        final Entity entity = source.getEntity();
        final ForceTelemetry.StartResult result = mod.forceTelemetry().start(
                source.getServer(),
                mod.registry(),
                uuid,
                seconds,
                entity == null ? null : entity.getUUID(),
                source.getTextName());
        // `NOT_FOUND` and `CAP_REACHED` become command errors; any other result counts as a
        // success.
        if (result == ForceTelemetry.StartResult.NOT_FOUND) {
            throw ERROR_NOT_FOUND.create();
        }
        if (result == ForceTelemetry.StartResult.CAP_REACHED) {
            throw ERROR_CAP.create();
        }
        // The message shows `min(seconds, maxDuration())`, so a request of 3600 with a maximum of
        // 60 reports "60s".
        final int clamped = Math.min(seconds, maxDuration());
        // Any result other than `RESTARTED` is worded as "Started".
        source.sendSuccess(() -> Component.literal(
                        (result == ForceTelemetry.StartResult.RESTARTED ? "Restarted" : "Started")
                                + " force profile for " + uuid + " (" + clamped + "s).")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int show(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        final UUID uuid = parseUuid(context);
        final ForceTelemetry.Result result = Shtreimel.instance().forceTelemetry().result(uuid);
        // Null means the UUID has neither an active nor a retained profile; the command returns 0.
        if (result == null) {
            context.getSource().sendSuccess(() -> Component.literal(
                            "No active or retained force profile for " + uuid)
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        // For an inactive profile, the state column shows the telemetry's completion reason
        // instead of ACTIVE.
        context.getSource().sendSuccess(() -> Component.literal(String.format(
                        Locale.ROOT,
                        "Force profile %s dim=%s physicsSamples=%d groups=%d state=%s",
                        uuid,
                        result.dimension().location(),
                        result.physicsSamples(),
                        result.groups().size(),
                        result.active() ? "ACTIVE" : result.completionReason()))
                .withStyle(ChatFormatting.GOLD), false);
        // The empty-groups note is printed in addition to the summary line, not instead of it.
        if (result.groups().isEmpty()) {
            context.getSource().sendSuccess(
                    () -> Component.literal("  No non-empty force groups sampled yet.")
                            .withStyle(ChatFormatting.DARK_GRAY),
                    false);
        }
        for (final ForceTelemetry.GroupResult group : result.groups()) {
            // `%-30s` left-aligns the group name in 30 columns so the numeric fields line up
            // across groups.
            context.getSource().sendSuccess(() -> Component.literal(String.format(
                            Locale.ROOT,
                            "  %-30s samples=%d points=%d force(avg/max)=%.3f/%.3f torque(avg/max)=%.3f/%.3f",
                            group.name(),
                            group.samples(),
                            group.pointForces(),
                            group.averageForce(),
                            group.maximumForce(),
                            group.averageTorque(),
                            group.maximumTorque())), false);
        }
        // Returning the group count gives 0 when a profile exists but no groups were sampled.
        return result.groups().size();
    }

    private static int stop(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        final UUID uuid = parseUuid(context);
        final Shtreimel mod = Shtreimel.instance();
        // A false return means there was no active profile for that UUID; the command then returns
        // 0.
        if (!mod.forceTelemetry().stop(context.getSource().getServer(), mod.registry(), uuid)) {
            context.getSource().sendSuccess(() -> Component.literal(
                            "No active force profile for " + uuid)
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                        "Stopped force profile for " + uuid)
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /**
     * `UUID.fromString` throws `IllegalArgumentException` on malformed input, which is turned into
     * the readable invalid-UUID error.
     */
    private static UUID parseUuid(final CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(context, "uuid"));
        } catch (final IllegalArgumentException ignored) {
            throw ERROR_INVALID_UUID.create();
        }
    }

    /**
     * Falls back to 10 seconds when the config spec is not loaded or reading it throws anything.
     */
    private static int defaultDuration() {
        try {
            return ShtreimelConfig.SPEC.isLoaded()
                    ? ShtreimelConfig.FORCE_PROFILE_DEFAULT_DURATION_SECONDS.get()
                    : 10;
        } catch (final Throwable ignored) {
            return 10;
        }
    }

    /**
     * Falls back to 60 seconds under the same conditions; only the reported duration in `start`
     * uses it.
     */
    private static int maxDuration() {
        try {
            return ShtreimelConfig.SPEC.isLoaded()
                    ? ShtreimelConfig.FORCE_PROFILE_MAX_DURATION_SECONDS.get()
                    : 60;
        } catch (final Throwable ignored) {
            return 60;
        }
    }
}
