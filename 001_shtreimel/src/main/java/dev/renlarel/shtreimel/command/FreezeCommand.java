/*
 * Registers and runs the freeze, unfreeze, freeze list and freeze nearest subcommands under the
 * namespace node passed to register. Freezing picks its target from a typed UUID or from the
 * sub-level closest to the issuing player. Both routes end in doFreeze, which resolves the UUID
 * through the mod's SubLevelRegistry, asks FreezeManager to freeze it, and records an audit entry
 * only when that succeeds. Unfreeze and list work on FreezeManager's state by UUID alone and never
 * consult the registry. Both top-level branches are gated by ShtreimelPermissions.check with
 * DELETE and level 3.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.freeze.FrozenPose;
import dev.renlarel.shtreimel.freeze.FreezeManager;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /shtreimel freeze <uuid>} / {@code unfreeze <uuid>} and the
 * {@code freeze list} + {@code freeze nearest [<r>]} convenience commands.
 */
public final class FreezeCommand {
    private FreezeCommand() {
    }

    /**
     * Thrown by doFreeze when the registry has no entry for the UUID, whether it came from the
     * argument or from nearest.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
        new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
        new SimpleCommandExceptionType(Component.literal("`nearest` requires a player issuer."));
    private static final SimpleCommandExceptionType ERROR_NONE_NEAR =
        new SimpleCommandExceptionType(Component.literal("No sub-level within radius."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
        new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));
    /**
     * Thrown whenever FreezeManager.freeze returns false, so every refusal is reported with this
     * cap message.
     */
    private static final SimpleCommandExceptionType ERROR_CAP =
        new SimpleCommandExceptionType(Component.literal(
            "Per-dimension freeze cap reached. Unfreeze something or raise the cap in config."));

    /**
     * Brigadier tries the literal children "list" and "nearest" before the uuid word argument, so
     * those two words never reach UUID parsing. A bare nearest uses a radius of 64, and an
     * explicit radius is limited to 1..4096 by the argument type.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> namespace) {
        namespace.then(Commands.literal("freeze")
            .requires(cs -> ShtreimelPermissions.check(cs, ShtreimelPermissions.DELETE, 3))
            .then(Commands.literal("list").executes(FreezeCommand::list))
            .then(Commands.literal("nearest")
                .executes(ctx -> nearest(ctx, 64))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 4096))
                    .executes(ctx -> nearest(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(FreezeCommand::byUuid)));

        namespace.then(Commands.literal("unfreeze")
            .requires(cs -> ShtreimelPermissions.check(cs, ShtreimelPermissions.DELETE, 3))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(FreezeCommand::unfreeze)));
    }

    private static int byUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid = parseUuid(ctx);
        return doFreeze(ctx, uuid);
    }

    /**
     * Scans every sub-level of every registry container and keeps the one whose bounding-box
     * centre is closest to the player. r2 starts at radius squared and shrinks to each accepted
     * distance, so later candidates must be at least as close, and a tie goes to the later one.
     * Example: with radius 64, r2 is 4096; a centre 30 blocks away gives 900 and is kept, and a
     * later one at 40 blocks (1600) is rejected.
     */
    private static int nearest(CommandContext<CommandSourceStack> ctx, int radius) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // The player's position is the reference point, so the console and non-player entities get
        // ERROR_NOT_PLAYER.
        if (!(src.getEntity() instanceof ServerPlayer player)) throw ERROR_NOT_PLAYER.create();
        SubLevelRegistry reg = Shtreimel.instance().registry();
        ServerSubLevel best = null;
        double r2 = (double) radius * radius;
        for (var entry : reg.containers().entrySet()) {
            for (ServerSubLevel sl : entry.getValue().getAllSubLevels()) {
                var bb = sl.boundingBox();
                // Distance is measured to the box centre, not to its nearest face, so a large
                // sub-level can be out of range even while the player stands inside its box.
                double cx = (bb.minX() + bb.maxX()) * 0.5;
                double cy = (bb.minY() + bb.maxY()) * 0.5;
                double cz = (bb.minZ() + bb.maxZ()) * 0.5;
                double d = (cx - player.getX()) * (cx - player.getX())
                    + (cy - player.getY()) * (cy - player.getY())
                    + (cz - player.getZ()) * (cz - player.getZ());
                if (d <= r2) {
                    r2 = d;
                    best = sl;
                }
            }
        }
        if (best == null) throw ERROR_NONE_NEAR.create();
        return doFreeze(ctx, best.getUniqueId());
    }

    /**
     * Returns 1 on success and reports through sendSuccess with logging enabled, so the message is
     * also broadcast to operators. The reply includes a clickable unfreeze button.
     */
    private static int doFreeze(CommandContext<CommandSourceStack> ctx, UUID uuid) throws CommandSyntaxException {
        SubLevelRegistry.RegisteredSubLevel entry = Shtreimel.instance().registry().find(uuid)
            .orElseThrow(ERROR_NOT_FOUND::create);
        if (!FreezeManager.freeze(entry.subLevel(), entry.dimension())) {
            throw ERROR_CAP.create();
        }
        // Runs only after FreezeManager accepted the freeze, so refused or unknown targets leave
        // no audit entry.
        Shtreimel.instance().auditLog().record("freeze", ctx.getSource());
        ctx.getSource().sendSuccess(() -> Component.literal("Frozen ")
            .append(CommandFormatting.clickableUuid(uuid))
            .append(Component.literal(" in " + entry.dimension().location()).withStyle(ChatFormatting.GRAY))
            .append(Component.literal("  "))
            .append(CommandFormatting.runCommandButton("[unfreeze]", "/shtreimel unfreeze " + uuid, ChatFormatting.YELLOW)), true);
        return 1;
    }

    /**
     * The UUID goes straight to FreezeManager without a registry lookup. The command returns 1 and
     * is audited only when FreezeManager reports that something was unfrozen.
     */
    private static int unfreeze(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid = parseUuid(ctx);
        if (FreezeManager.unfreeze(uuid)) {
            Shtreimel.instance().auditLog().record("unfreeze", ctx.getSource());
            ctx.getSource().sendSuccess(() -> Component.literal("Unfrozen ")
                .append(CommandFormatting.clickableUuid(uuid)), true);
            return 1;
        }
        // A target that was not frozen is not an error. It returns 0, is not audited, and is not
        // broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal("Was not frozen.").withStyle(ChatFormatting.GRAY), false);
        return 0;
    }

    /**
     * Returns the number of frozen entries, or 0 with a grey notice when there are none. Each
     * entry becomes one chat line showing its dimension, a clickable UUID, its position to one
     * decimal place and an unfreeze button.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        Map<UUID, FrozenPose> all = FreezeManager.frozen();
        if (all.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No sub-levels frozen.")
                .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Frozen sub-levels: " + all.size())
            .withStyle(ChatFormatting.GOLD), false);
        for (var entry : all.entrySet()) {
            FrozenPose pose = entry.getValue();
            MutableComponent line = Component.literal("  ")
                .append(Component.literal("[" + pose.dimension.location() + "] ").withStyle(ChatFormatting.DARK_AQUA))
                .append(CommandFormatting.clickableUuid(entry.getKey()))
                .append(Component.literal(String.format(Locale.ROOT, "  pos=(%.1f,%.1f,%.1f)  ",
                    pose.position.x, pose.position.y, pose.position.z)).withStyle(ChatFormatting.GRAY))
                .append(CommandFormatting.runCommandButton("[unfreeze]", "/shtreimel unfreeze " + entry.getKey(), ChatFormatting.YELLOW));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return all.size();
    }

    /**
     * StringArgumentType.word accepts any token, so malformed UUIDs are caught here. The
     * IllegalArgumentException from UUID.fromString becomes ERROR_INVALID_UUID, a normal command
     * error.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String raw = StringArgumentType.getString(ctx, "uuid");
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
    }
}
