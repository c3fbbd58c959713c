/*
 * Adds a 'debug crash-header' command that renders the mod's crash header and checks whether a
 * synthesized crash report includes it. The header is first rendered straight from the registry
 * and slice timer and printed as a block. Then a CrashReport is built around a throwaway
 * exception, and its friendly text is searched for 'Shtreimel snapshot'.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.crash.CrashHeader;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class DebugCrashHeaderCommand {

    private DebugCrashHeaderCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("debug")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.literal("crash-header")
                .executes(DebugCrashHeaderCommand::execute)));
    }

    /**
     * Returns 1 when the marker is found and 0 otherwise, so the command result carries the
     * outcome of the check. The synthesized report is only built and read here; it is never
     * thrown.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) {
        Shtreimel mod = Shtreimel.instance();

        // Direct render of the current crash header.
        String direct = CrashHeader.render(mod.registry(), mod.sliceTimer());
        sendBlock(ctx, "DIRECT", direct);

        // Synthesize a CrashReport and check the friendly-format string.
        CrashReport report = CrashReport.forThrowable(
            new RuntimeException("synthetic crash from /shtreimel debug crash-header"),
            "Shtreimel crash header self-test");
        String friendly = report.getFriendlyReport(ReportType.CRASH);
        boolean containsHeader = friendly.contains("Shtreimel snapshot");
        ctx.getSource().sendSuccess(() -> Component.literal(
            "synthesized friendly report contains '-- Shtreimel snapshot --': " + containsHeader), false);

        return containsHeader ? 1 : 0;
    }

    private static void sendBlock(CommandContext<CommandSourceStack> ctx, String label, String content) {
        ctx.getSource().sendSuccess(() -> Component.literal("=== " + label + " ==="), false);
        // Each line of the content is sent as its own chat message beneath a '=== label ==='
        // heading.
        for (String line : content.split("\n")) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
    }
}
