/*
 * Registers Brigadier subcommands that freeze and unfreeze Sable sub-levels, chosen by a UUID
 * string, by the bounding-box centre nearest the issuing player, or as the connected chain of a
 * given sub-level. Every path resolves targets through the plugin's SubLevelRegistry and changes
 * state through FrozenSubLevels. An audit record is written only after a change succeeds.
 * Unfreezing also asks the owning container's physics pipeline to wake the sub-level, and any
 * failure there is ignored. The list subcommand prints one clickable line per entry of a
 * FrozenSubLevels snapshot, and each handler's int result is the number of sub-levels it affected.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.audit.AuditLog;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.freeze.FrozenState;
import dev.renlarel.shtreimel.freeze.FrozenSubLevels;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * {@code /shtreimel freeze|unfreeze} — operations on whole Sable sub-levels.
 *
 * <p>Targets are addressed by sub-level UUID, or by proximity via {@code nearest}.</p>
 */
public final class FreezeCommand {

    /**
     * Each error is built once and thrown through create(), which aborts the command and shows its
     * message to the issuer.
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
     * Thrown only by the single-target freeze path when FrozenSubLevels.freeze returns false; the
     * connected path counts such failures instead of throwing.
     */
    private static final SimpleCommandExceptionType ERROR_CAP =
            new SimpleCommandExceptionType(Component.literal(
                    "Per-dimension freeze cap reached. Unfreeze something or raise the cap in config."));

    private FreezeCommand() {}

    /** Adds the freeze/unfreeze subcommands under the given root. */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Both trees pass the same node "shtreimel.delete" and level 3 to
        // ShtreimelPermissions.check. `nearest` defaults to a radius of 64, and an explicit radius
        // is limited to 1..4096.
        root.then(Commands.literal("freeze")
                .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
                // `freeze list`
                .then(Commands.literal("list").executes(FreezeCommand::list))
                // `freeze nearest [radius]` — nearest loaded sub-level by bounding-box centre.
                .then(Commands.literal("nearest")
                        .executes(ctx -> nearest(ctx, 64))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 4096))
                                .executes(ctx -> nearest(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))
                // `freeze connected <uuid>` — whole connected chain.
                .then(Commands.literal("connected")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(FreezeCommand::connected)))
                // `freeze <uuid>`
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                        .executes(FreezeCommand::byUuid)));

        // Unfreeze offers only the connected and single-UUID forms; there is no nearest or list
        // variant here.
        root.then(Commands.literal("unfreeze")
                .requires(s -> ShtreimelPermissions.check(s, "shtreimel.delete", 3))
                .then(Commands.literal("connected")
                        .then(Commands.argument("uuid", StringArgumentType.word())
                                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                                .executes(FreezeCommand::unfreezeConnected)))
                .then(Commands.argument("uuid", StringArgumentType.word())
                        .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                        .executes(FreezeCommand::unfreeze)));
    }

    /**
     * A malformed string fails in parseUuid before any registry lookup happens.
     */
    private static int byUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return doFreeze(ctx, parseUuid(ctx));
    }

    /**
     * A player issuer is required because distance is measured from the player's position; a
     * console or entity-less source gets ERROR_NOT_PLAYER.
     */
    private static int nearest(CommandContext<CommandSourceStack> ctx, int radius) throws CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        SubLevelRegistry registry = Shtreimel.instance().registry();
        ServerSubLevel best = null;
        // Squared distances avoid square roots. For example, radius 64 gives a bound of 4096, and
        // a centre at (30,0,40) from a player at the origin gives 900+1600=2500, so it is picked
        // and the bound shrinks to 2500.
        double bestDistSq = (double) radius * radius;
        // Only the player's current dimension is searched; a null container leaves best null and
        // ends in ERROR_NONE_NEAR.
        ServerSubLevelContainer container = registry.get(player.serverLevel());
        if (container != null) {
            for (ServerSubLevel sub : container.getAllSubLevels()) {
                BoundingBox3dc bb = sub.boundingBox();
                // The centre is the midpoint of the box on each axis, not the sub-level's pose
                // position.
                double cx = (bb.minX() + bb.maxX()) * 0.5;
                double cy = (bb.minY() + bb.maxY()) * 0.5;
                double cz = (bb.minZ() + bb.maxZ()) * 0.5;
                double d = (cx - player.getX()) * (cx - player.getX())
                         + (cy - player.getY()) * (cy - player.getY())
                         + (cz - player.getZ()) * (cz - player.getZ());
                // With `<=`, a centre exactly at the radius still counts, and on equal distances
                // the later sub-level in iteration order wins.
                if (d <= bestDistSq) {
                    bestDistSq = d;
                    best = sub;
                }
            }
        }
        if (best == null) throw ERROR_NONE_NEAR.create();
        // doFreeze looks the UUID up again through the registry, across all dimensions.
        return doFreeze(ctx, best.getUniqueId());
    }

    /**
     * Order matters: lookup, then freeze, then cap check, then audit, then feedback, so a failed
     * freeze leaves no audit record. The `true` flag on sendSuccess lets other operators see the
     * feedback too.
     */
    private static int doFreeze(CommandContext<CommandSourceStack> ctx, UUID uuid) throws CommandSyntaxException {
        SubLevelRegistry registry = Shtreimel.instance().registry();
        SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(uuid)
                .orElseThrow(ERROR_NOT_FOUND::create);
        // A false result is reported as the per-dimension cap being reached.
        boolean ok = FrozenSubLevels.freeze(hit.subLevel(), hit.dimension());
        if (!ok) throw ERROR_CAP.create();
        auditState("freeze", ctx, hit.dimension(), hit.subLevel());
        ctx.getSource().sendSuccess(() -> Component.literal("Frozen ")
                .append(CommandFormatting.clickableUuid(uuid))
                .append(Component.literal(" in " + hit.dimension().location()).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  "))
                .append(CommandFormatting.runCommandButton("[unfreeze]",
                        "/shtreimel unfreeze " + uuid, ChatFormatting.YELLOW)), true);
        return 1;
    }

    /**
     * Unfreeze is keyed by UUID alone, so it works even when the sub-level is no longer loaded; in
     * that case nothing is woken or audited.
     */
    private static int unfreeze(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid = parseUuid(ctx);
        // Find the sub-level BEFORE unfreeze so we can wake it up in the pipeline.
        SubLevelRegistry.DimensionAndSubLevel hit = Shtreimel.instance().registry()
                .findByUuid(uuid).orElse(null);
        // When nothing was frozen under this UUID, the reply is private and the result is 0.
        boolean was = FrozenSubLevels.unfreeze(uuid);
        if (!was) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("Was not frozen.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        if (hit != null) {
            try {
                // The wake-up goes through the container found before unfreezing; any Throwable is
                // swallowed so the state change still stands.
                hit.container().physicsSystem().getPipeline().wakeUp(hit.subLevel());
            } catch (Throwable ignored) {
                // best-effort wake-up
            }
            auditState("unfreeze", ctx, hit.dimension(), hit.subLevel());
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Unfrozen ").append(CommandFormatting.clickableUuid(uuid)), true);
        return 1;
    }

    /**
     * Unlike doFreeze, a false from freeze only skips that member. Each member is frozen and
     * audited under its own level's dimension, and the result may be 0.
     */
    private static int connected(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid = parseUuid(ctx);
        SubLevelRegistry.DimensionAndSubLevel hit = Shtreimel.instance().registry()
                .findByUuid(uuid).orElseThrow(ERROR_NOT_FOUND::create);

        List<ServerSubLevel> chain = connectedChain(hit.subLevel());

        int frozen = 0;
        for (ServerSubLevel sl : chain) {
            if (FrozenSubLevels.freeze(sl, sl.getLevel().dimension())) {
                frozen++;
                auditState("freeze.connected", ctx, sl.getLevel().dimension(), sl);
            }
        }
        int finalFrozen = frozen;
        // For example, with a chain of 3 where only 2 freeze, the message reads "Frozen 2/3" in
        // yellow; green appears only when every member froze.
        ctx.getSource().sendSuccess(() -> Component.literal("Frozen " + finalFrozen + "/" + chain.size()
                + " connected sub-level(s).")
                .withStyle(finalFrozen == chain.size() ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        return frozen;
    }

    /**
     * Only members that were actually frozen are woken and audited. Every member is woken through
     * the root sub-level's container, and the summary is always yellow.
     */
    private static int unfreezeConnected(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        UUID uuid = parseUuid(ctx);
        SubLevelRegistry.DimensionAndSubLevel hit = Shtreimel.instance().registry()
                .findByUuid(uuid).orElseThrow(ERROR_NOT_FOUND::create);

        List<ServerSubLevel> chain = connectedChain(hit.subLevel());
        int unfrozen = 0;
        for (ServerSubLevel sl : chain) {
            if (FrozenSubLevels.unfreeze(sl.getUniqueId())) {
                unfrozen++;
                try {
                    hit.container().physicsSystem().getPipeline().wakeUp(sl);
                } catch (Throwable ignored) {
                    // best-effort wake-up
                }
                auditState("unfreeze.connected", ctx, sl.getLevel().dimension(), sl);
            }
        }
        int finalUnfrozen = unfrozen;
        ctx.getSource().sendSuccess(() -> Component.literal("Unfrozen " + finalUnfrozen + "/" + chain.size()
                + " connected sub-level(s).").withStyle(ChatFormatting.YELLOW), true);
        return unfrozen;
    }

    /** {@link SubLevelHelper#getConnectedChain} plus a ServerSubLevel filter. */
    private static List<ServerSubLevel> connectedChain(ServerSubLevel root) {
        // Entries follow the order of getConnectedChain, and members that are not ServerSubLevel
        // instances are dropped.
        ArrayList<ServerSubLevel> result = new ArrayList<>();
        try {
            for (SubLevel subLevel : SubLevelHelper.getConnectedChain(root)) {
                if (subLevel instanceof ServerSubLevel serverSubLevel) {
                    result.add(serverSubLevel);
                }
            }
        } catch (Throwable t) {
            // Falling back to just the single sub-level keeps the command usable.
            result.add(root);
        }
        // If the chain yielded no server sub-levels, the root alone is returned, so callers always
        // get at least one entry.
        if (result.isEmpty()) result.add(root);
        return result;
    }

    /**
     * Records through AuditLog.record with status always "ok"; call it only after the state change
     * has succeeded.
     */
    private static void auditState(
            String action, CommandContext<CommandSourceStack> ctx, ResourceKey<Level> dim, ServerSubLevel sl) {
        // Any failure while reading the pose, box or plot, or while recording, is swallowed here.
        try {
            Vector3d p = sl.logicalPose().position();
            BoundingBox3dc bb = sl.boundingBox();
            // The plot's chunk position is logged as x and z alongside the world position and box
            // bounds.
            ChunkPos plot = sl.getPlot().plotPos;
            Shtreimel.instance().auditLog().record(new AuditLog.AuditRecord(
                    action,
                    "ok",
                    AuditLog.describeSource(ctx.getSource()),
                    dim,
                    sl.getUniqueId(),
                    sl.getName(),
                    plot.x, plot.z,
                    p.x(), p.y(), p.z(),
                    bb.minX(), bb.minY(), bb.minZ(),
                    bb.maxX(), bb.maxY(), bb.maxZ(),
                    Instant.now()));
        } catch (Throwable ignored) {
            // audit record is best-effort; never interrupt the command.
        }
    }

    /**
     * The result is the number of frozen entries, and all replies go only to the issuer, with one
     * chat message per entry.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        Map<UUID, FrozenState> snap = FrozenSubLevels.snapshot();
        if (snap.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("No sub-levels frozen.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        // The header shows the count before the per-entry lines.
        ctx.getSource().sendSuccess(() ->
                Component.literal("Frozen sub-levels: " + snap.size()).withStyle(ChatFormatting.GOLD), false);
        for (Map.Entry<UUID, FrozenState> e : snap.entrySet()) {
            FrozenState st = e.getValue();
            // Locale.ROOT keeps a dot as the decimal separator on any server locale, and %.1f
            // prints, for example, 12.345 as 12.3.
            MutableComponent line = Component.literal("  ")
                    .append(Component.literal("[" + st.dim.location() + "] ").withStyle(ChatFormatting.DARK_AQUA))
                    .append(CommandFormatting.clickableUuid(e.getKey()))
                    .append(Component.literal(String.format(Locale.ROOT,
                            "  pos=(%.1f,%.1f,%.1f)  ",
                            st.position.x, st.position.y, st.position.z))
                            .withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.runCommandButton("[unfreeze]",
                            "/shtreimel unfreeze " + e.getKey(), ChatFormatting.YELLOW));
            // A fresh `line` is made on each pass, so each lambda captures its own component.
            ctx.getSource().sendSuccess(() -> line, false);
        }
        return snap.size();
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string; it is turned into a
     * command syntax error so Brigadier reports it to the issuer.
     */
    private static UUID parseUuid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        try {
            return UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException ex) {
            throw ERROR_INVALID_UUID.create();
        }
    }
}
