/*
 * Adds a "list" subcommand, optionally limited to one dimension. It walks a snapshot of the
 * registry's containers and prints a header per dimension with the loaded count and physics-slice
 * timings, then one line per sub-level. It ends with a total line, writes an audit entry and
 * returns the number of sub-levels listed.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.observability.PhysicsSliceTimer;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Implements {@code /shtreimel list [dimension]}. Prints one line per loaded sub-level,
 * grouped by dimension.
 *
 * <p>Also prints a per-container header with dimension, loaded count, physics-tick
 * EWMA and the maximum within the timer's window.
 */
public final class ListCommand {

    private ListCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("list")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            // no args -> all dims
            .executes(ctx -> execute(ctx, null))
            // explicit dimension argument -> single dim
            .then(Commands.argument("dimension", DimensionArgument.dimension())
                .executes(ctx -> execute(ctx, DimensionArgument.getDimension(ctx, "dimension")))));
    }

    /**
     * A null filter means every dimension in the snapshot is listed.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx, ServerLevel filter) {
        Shtreimel mod = Shtreimel.instance();
        SubLevelRegistry registry = mod.registry();
        PhysicsSliceTimer timer = mod.sliceTimer();

        Map<ResourceKey<Level>, ServerSubLevelContainer> snapshot = registry.snapshot();
        // An empty snapshot returns 0 before any header or total is printed, and no audit entry is
        // written.
        if (snapshot.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "No sub-level containers bound. Sable's container-ready event has not fired yet."),
                false);
            return 0;
        }

        int total = 0;
        for (var e : snapshot.entrySet()) {
            // Dimensions other than the filtered one are skipped by comparing the level's key with
            // the snapshot key.
            if (filter != null && !filter.dimension().equals(e.getKey())) continue;
            ServerSubLevelContainer c = e.getValue();
            ResourceKey<Level> dim = e.getKey();

            // A dimension with no timer stats shows 0.000 ms for both values rather than failing.
            PhysicsSliceTimer.Stats stats = timer.stats(dim);
            String header = String.format(Locale.ROOT,
                "DIM %s    loaded=%d    physics_ewma=%.3fms  physics_max60=%.3fms",
                dim.location(),
                c.getLoadedCount(),
                stats == null ? 0.0 : stats.ewmaMillis(),
                stats == null ? 0.0 : stats.maxInWindowMillis());

            ctx.getSource().sendSuccess(() -> Component.literal(header), false);
            for (ServerSubLevel sub : c.getAllSubLevels()) {
                ctx.getSource().sendSuccess(() -> CommandFormatting.subLevelLine(dim, sub), false);
                // Counts only the sub-levels actually printed, so skipped dimensions add nothing
                // to the total.
                total++;
            }
        }
        // The copy is needed because total changes inside the loop and a lambda may only capture
        // an effectively final variable.
        final int finalTotal = total;
        // With a filter the dimension count is always printed as 1; otherwise it is the size of
        // the snapshot.
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
            "Total: %d sub-levels across %d dimensions.", finalTotal, filter == null ? snapshot.size() : 1)),
            false);

        mod.auditLog().recordObserve("list", ctx.getSource());
        return total;
    }
}
