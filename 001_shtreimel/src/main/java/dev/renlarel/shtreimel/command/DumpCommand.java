/*
 * Registers the dump subcommand, which asks SnapshotWriter to write a snapshot of the server's
 * sub-level registry and slice timer, capped by the configured sub-level limit. A null path means
 * another snapshot is already in progress, so the command reports this and returns 0 without
 * pruning or auditing. On success it reports the path, prunes stored snapshots down to the
 * configured keep count, and writes an audit entry.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.diagnostics.SnapshotWriter;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** /shtreimel dump. Queues a manual snapshot and prunes old ones. */
public final class DumpCommand {

    private DumpCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("dump")
                .requires(src -> ShtreimelPermissions.check(src, ShtreimelPermissions.OBSERVE, 2))
                .executes(DumpCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        Shtreimel shtreimel = Shtreimel.instance();
        Path path = SnapshotWriter.write(ctx.getSource().getServer(), shtreimel.registry(),
                shtreimel.sliceTimer(), ShtreimelConfig.CRASH_SUBLEVEL_LIMIT.get());
        if (path == null) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Snapshot already in flight; skipping. Try again in a second."), false);
            return 0;
        }
        // Passing true lets the queued-path message be broadcast to other operators, following the
        // server's settings.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Snapshot queued: " + path.toAbsolutePath()), true);
        // Pruning runs only after a snapshot was successfully queued.
        SnapshotWriter.prune(ctx.getSource().getServer(), ShtreimelConfig.SNAPSHOT_KEEP_COUNT.get());
        // Only successful dumps reach the audit log; skipped attempts return early above.
        shtreimel.auditLog().record("dump", ctx.getSource());
        return 1;
    }
}
