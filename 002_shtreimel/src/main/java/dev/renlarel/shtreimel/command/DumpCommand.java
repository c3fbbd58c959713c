/*
 * Registers `/shtreimel dump`, which asks `SnapshotWriter` for a snapshot of the registry and
 * slice timer, capped at the configured sub-level limit. On success it prunes old snapshots and
 * writes an observe audit entry.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.observability.SnapshotWriter;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /shtreimel dump} — manually trigger a snapshot writer run.
 */
public final class DumpCommand {

    private DumpCommand() {
    }

    /**
     * @param root the {@code /shtreimel} root builder
     */
    public static void register(final LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("dump")
                .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
                .executes(DumpCommand::execute));
    }

    private static int execute(final CommandContext<CommandSourceStack> ctx) {
        final Shtreimel mod = Shtreimel.instance();
        final Path file = SnapshotWriter.dump(
                ctx.getSource().getServer(),
                mod.registry(),
                mod.sliceTimer(),
                ShtreimelConfig.SNAPSHOT_SUBLEVEL_LIMIT.get()
        );
        // A null path is reported as a snapshot already running. The method returns 0 and skips
        // both pruning and auditing.
        if (file == null) {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("Snapshot already in flight; skipping. Try again in a second."),
                    false
            );
            return 0;
        }
        // The full absolute path is echoed, and true relays it to other operators.
        ctx.getSource().sendSuccess(
                () -> Component.literal("Snapshot queued: " + file.toAbsolutePath()),
                true
        );
        // Apply retention after queueing.
        SnapshotWriter.prune(ctx.getSource().getServer(), ShtreimelConfig.SNAPSHOT_KEEP_COUNT.get());
        // Auditing happens only on the queued path.
        mod.auditLog().recordObserve("dump", ctx.getSource());
        return 1;
    }
}
