/*
 * Adds a "lag autotune" subcommand that only reads the autotuner's per-dimension recommendations.
 * It prints them as lines of a JSON object framed by brace lines, and follows each entry with a
 * gray line of sample count and percentile timings. The command returns the number of dimensions
 * printed, or 0 when there are none.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.observability.LagAutotuner;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * /shtreimel lag autotune — prints recommended per-dimension lag thresholds along with the
 * observed p50/p95/p99 timings. Doesn't modify anything; the operator copies output
 * into {@code <world>/shtreimel/dimension-overrides.json}.
 */
public final class LagCommand {

    private LagCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("lag")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.literal("autotune").executes(LagCommand::autotune)));
    }

    private static int autotune(CommandContext<CommandSourceStack> ctx) {
        Shtreimel mod = Shtreimel.instance();
        Map<ResourceKey<Level>, LagAutotuner.Recommendation> rec = mod.lagAutotuner().recommendations();
        // With no recommendations, a gray notice is sent and 0 is returned, so no brace lines
        // appear.
        if (rec.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Not enough samples yet (need at least 5 per dim). Wait for autotuner to record more.")
                .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Lag autotune recommendations (paste into <world>/shtreimel/dimension-overrides.json):")
            .withStyle(ChatFormatting.GOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal("{").withStyle(ChatFormatting.GRAY), false);
        int i = 0;
        int total = rec.size();
        for (var e : rec.entrySet()) {
            LagAutotuner.Recommendation r = e.getValue();
            // The pre-increment marks the final entry: with three dimensions the first two lines
            // end in a comma and the third does not, which keeps the pasted block valid JSON.
            boolean last = ++i == total;
            String json = String.format(Locale.ROOT,
                "  \"%s\": { \"lag.ewmaThresholdMs\": %.2f }%s",
                e.getKey().location(), r.recommendedMs(), last ? "" : ",");
            // json is a fresh variable on each pass, so every supplier lambda captures its own
            // line; copyable makes that line easy to copy.
            ctx.getSource().sendSuccess(() -> CommandFormatting.copyable(json), false);
            ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "    samples=%d  p50=%.2fms  p95=%.2fms  p99=%.2fms",
                r.samples(), r.p50Ms(), r.p95Ms(), r.p99Ms()))
                .withStyle(ChatFormatting.DARK_GRAY), false);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("}").withStyle(ChatFormatting.GRAY), false);
        return rec.size();
    }
}
