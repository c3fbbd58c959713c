/*
 * Registers the debug crash-header subcommand, which checks the crash-report snapshot block in two
 * ways. It first prints the block built directly from the registry and slice timer. It then builds
 * a synthetic crash report and tests whether the report's friendly text contains the snapshot
 * marker. The command returns 1 when the marker is found and 0 otherwise, so the command result is
 * also the test result.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.crash.CrashSnapshot;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** /shtreimel debug crash-header — print the snapshot block directly and check that a synthesized crash report includes it. */
public final class DebugCrashHeaderCommand {

    private DebugCrashHeaderCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The requires predicate hides the whole debug branch from any source that fails the
        // OBSERVE permission check.
        root.then(Commands.literal("debug")
                .requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.OBSERVE, 2))
                .then(Commands.literal("crash-header")
                        .executes(DebugCrashHeaderCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        Shtreimel shtreimel = Shtreimel.instance();
        String headerDirect = CrashSnapshot.buildSnapshot(shtreimel.registry(), shtreimel.sliceTimer());
        sendBlock(ctx, "DIRECT", headerDirect);

        // The exception is only handed to the report and is never thrown, so nothing actually
        // crashes. Rendering the friendly report is what makes any registered crash-report
        // sections run.
        CrashReport report = CrashReport.forThrowable(new RuntimeException("synthetic crash from /shtreimel debug crash-header"), "Shtreimel crash header self-test");
        String friendly = report.getFriendlyReport(ReportType.CRASH);
        // The test looks for the text without the surrounding dashes, so the marker is found
        // wherever "Shtreimel snapshot" appears in the report.
        boolean contains = friendly.contains("Shtreimel snapshot");
        ctx.getSource().sendSuccess(() -> Component.literal(
                "synthesized friendly report contains '-- Shtreimel snapshot --': " + contains), false);
        if (contains) return 1;
        return 0;
    }

    private static void sendBlock(CommandContext<CommandSourceStack> ctx, String label, String body) {
        ctx.getSource().sendSuccess(() -> Component.literal("=== " + label + " ==="), false);
        // Each line goes out as its own chat message, because a single literal component would not
        // split on the newlines. Passing false keeps these messages from being broadcast to other
        // operators.
        for (String line : body.split("\n")) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
    }
}
