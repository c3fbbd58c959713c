/*
 * Prints the lag autotuner's per-dimension threshold recommendations as a JSON object, with one
 * key/value line per dimension followed by a grey line of that dimension's sample statistics. The
 * command is gated by OBSERVE with level 2. An empty recommendation map produces a hint and
 * returns 0; otherwise it returns the number of dimensions listed.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code /shtreimel lag autotune} - suggests per-dimension lag thresholds from recorded samples. */
public final class LagCommand {
    private LagCommand() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> namespace) {
        namespace.then(Commands.literal("lag")
            .requires(cs -> ShtreimelPermissions.check(cs, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.literal("autotune").executes(LagCommand::autotune)));
    }

    private static int autotune(CommandContext<CommandSourceStack> ctx) {
        var recs = Shtreimel.instance().lagAutotuner().recommendations();
        if (recs.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Not enough samples yet (need at least 5 per dim). Wait for autotuner to record more.")
                .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Lag autotune recommendations (paste into <world>/shtreimel/dimension-overrides.json):")
            .withStyle(ChatFormatting.GOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal("{")
            .withStyle(ChatFormatting.GRAY), false);
        // Comparing the running count i with n drops the trailing comma on the final entry, so the
        // lines between the braces form valid JSON. Example: with three dimensions, only the first
        // two lines end in ",".
        int i = 0;
        int n = recs.size();
        for (var e : recs.entrySet()) {
            var r = e.getValue();
            i++;
            boolean last = i == n;
            // Locale.ROOT keeps the decimal separator a period whatever the server locale, which
            // keeps the printed JSON number valid.
            String line = String.format(Locale.ROOT,
                "  \"%s\": { \"lag.ewmaThresholdMs\": %.2f }%s",
                e.getKey().location(), r.thresholdMs(), last ? "" : ",");
            // Only the JSON line goes through CommandFormatting.copyable. The statistics follow on
            // a separate dark-grey line, outside the JSON text.
            ctx.getSource().sendSuccess(() -> CommandFormatting.copyable(line), false);
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "    samples=%d  p50=%.2fms  p95=%.2fms  p99=%.2fms",
                r.samples(), r.p50(), r.p95(), r.p99())).withStyle(ChatFormatting.DARK_GRAY), false);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("}")
            .withStyle(ChatFormatting.GRAY), false);
        return recs.size();
    }
}
