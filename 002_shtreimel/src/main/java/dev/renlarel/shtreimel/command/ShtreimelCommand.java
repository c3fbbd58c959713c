/*
 * Builds the single /shtreimel literal and passes it to each subcommand class, which attaches its
 * own branches. The finished tree is then registered with the dispatcher.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * {@code /shtreimel} — root literal.
 *
 * <p>Each subcommand class registers its own branch under this root.
 */
public final class ShtreimelCommand {

    public static final String ROOT = "shtreimel";

    private ShtreimelCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(ROOT);

        ListCommand.register(root);
        InfoCommand.register(root);
        DumpCommand.register(root);
        DeleteCommand.register(root);
        DebugCrashHeaderCommand.register(root);
        TpCommand.register(root);
        WatchCommand.register(root);
        FreezeCommand.register(root);
        ArchiveCommand.register(root);
        AuditCommand.register(root);
        SnapshotDiffCommand.register(root);
        LagCommand.register(root);
        ForcesCommand.register(root);
        WhoCommand.register(root);
        HistoryCommand.register(root);
        GuardCommand.register(root);

        // Brigadier builds the command node from the builder at this call, so every branch must be
        // attached before it runs. Branches added afterwards would not appear in the registered
        // command.
        dispatcher.register(root);
    }
}
