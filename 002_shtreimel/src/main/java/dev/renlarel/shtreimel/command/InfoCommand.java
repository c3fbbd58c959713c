/*
 * Adds an "info" subcommand that takes a sub-level UUID, finds the loaded sub-level in the
 * registry and sends a series of labelled chat lines about it. A malformed or unknown UUID throws
 * before any output is sent. Most sections sit in their own try/catch, so a failing read only
 * swaps that line for a gray placeholder (or, for the owner, drops it) and the remaining sections
 * still print. Every line goes through kv for aligned keys and through send for delivery. After
 * the last section the request is written to the audit log and the command returns 1.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.guard.ShipOwnership;
import dev.renlarel.shtreimel.observability.HeuristicScorer;
import dev.renlarel.shtreimel.observability.SubLevelDiagnostics;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelReactionWheel;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3dc;

/**
 * {@code /shtreimel info <uuid>} — the deep dive. Everything you'd want to diagnose a
 * specific sub-level's health, with identifiers surfaced as action buttons.
 *
 * <p>Sections: identity, pose, bounding box, linear/angular velocity, mass, reaction wheels,
 * queued force groups, network-pose-vs-logical-pose drift, block-entity count, chunk count,
 * state flags (valid/invalid), tracking players, load + suspect scores. Score section is an
 * aggregated heuristic label, not truth.
 */
public final class InfoCommand {

    /**
     * Thrown through orElseThrow when the registry lookup for a well-formed UUID comes back empty.
     */
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
        new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    /**
     * Thrown when the typed text cannot be parsed by UUID.fromString.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
        new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    private InfoCommand() {}

    /**
     * The argument uses word(), so it is a single token; UUID hyphens are allowed in a word, and
     * suggestions come from the loaded UUIDs.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("info")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(InfoCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Shtreimel mod = Shtreimel.instance();
        SubLevelRegistry registry = mod.registry();

        final UUID uuid;
        try {
            // UUID.fromString signals bad input with IllegalArgumentException, which is turned
            // into a command syntax error so Brigadier shows the message instead of a stack trace.
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
        // findByUuid yields an Optional; the hit carries the dimension key, the container and the
        // sub-level used by the sections below.
        SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(uuid).orElseThrow(ERROR_NOT_FOUND::create);

        ServerSubLevel sub = hit.subLevel();
        // getLevel can return null for a dimension the server has no level for; level is only used
        // by the score section, which checks it.
        ServerLevel level = ctx.getSource().getServer().getLevel(hit.dimension());

        // The logical pose position p is read once and reused by the drift calculation further
        // down.
        Pose3dc pose = sub.logicalPose();
        Vector3dc p = pose.position();
        BoundingBox3dc bb = sub.boundingBox();

        // Each button embeds this UUID in a follow-up command, so the header acts as a shortcut to
        // teleport, freeze or archive this exact sub-level.
        MutableComponent head = CommandFormatting.header("Sub-level ").append(CommandFormatting.name(sub))
            .append(Component.literal("  ")).append(CommandFormatting.clickableUuid(uuid))
            .append(Component.literal("  ")).append(CommandFormatting.tpButton("/shtreimel tp " + uuid, "[teleport]"))
            .append(Component.literal("  ")).append(CommandFormatting.runCommandButton("[freeze]", "/shtreimel freeze " + uuid, ChatFormatting.LIGHT_PURPLE))
            .append(Component.literal("  ")).append(CommandFormatting.runCommandButton("[archive]", "/shtreimel archive save " + uuid, ChatFormatting.BLUE));
        send(ctx, head);

        send(ctx, kv("dim", CommandFormatting.dim(hit.dimension())));
        // The plot position prints its x and z, while the container origin prints its x and y.
        send(ctx, kv("plot", Component.literal(String.format(Locale.ROOT,
            "(%d, %d)  origin=(%d,%d)",
            sub.getPlot().plotPos.x, sub.getPlot().plotPos.z,
            hit.container().getOrigin().x, hit.container().getOrigin().y)).withStyle(ChatFormatting.WHITE)));

        send(ctx, kv("pose", Component.literal(String.format(Locale.ROOT,
            "pos=(%.4f, %.4f, %.4f)  orient=%s",
            p.x(), p.y(), p.z(), CommandFormatting.quaternionDescriptor(pose.orientation()))).withStyle(ChatFormatting.WHITE)));

        // Size is max minus min on each axis; for example minX=2.00 and maxX=6.50 gives a size of
        // 4.5.
        send(ctx, kv("bb", Component.literal(String.format(Locale.ROOT,
            "min=(%.2f,%.2f,%.2f) max=(%.2f,%.2f,%.2f)  size=(%.1f,%.1f,%.1f)",
            bb.minX(), bb.minY(), bb.minZ(),
            bb.maxX(), bb.maxY(), bb.maxZ(),
            bb.maxX()-bb.minX(), bb.maxY()-bb.minY(), bb.maxZ()-bb.minZ())).withStyle(ChatFormatting.WHITE)));

        // Only the magnitudes are shown: a linear velocity of (3,4,0) prints as lin=5.000.
        send(ctx, kv("vel", Component.literal(String.format(Locale.ROOT,
            "lin=%.3f m/s  ang=%.3f rad/s",
            sub.latestLinearVelocity.length(), sub.latestAngularVelocity.length())).withStyle(ChatFormatting.WHITE)));

        // Mass data — guarded because the mass tracker can throw
        try {
            MassData mass = sub.getMassTracker();
            Vector3dc com = mass.getCenterOfMass();
            // An invalid mass turns the whole line red and appends " (INVALID)"; a null centre of
            // mass prints as "null" instead of failing.
            boolean invalid = mass.isInvalid();
            MutableComponent massC = Component.literal(String.format(Locale.ROOT,
                "mass=%.2f%s  com=%s",
                mass.getMass(),
                invalid ? " (INVALID)" : "",
                com == null ? "null" : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", com.x(), com.y(), com.z())))
                .withStyle(invalid ? ChatFormatting.RED : ChatFormatting.WHITE);
            send(ctx, kv("mass", massC));
        } catch (Throwable t) {
            send(ctx, kv("mass", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Reaction wheels — block entities, counted by iterating their entries.
        try {
            int wheelCount = 0;
            // The map is walked only to count its entries; the entries themselves are ignored.
            for (Map.Entry<BlockPos, BlockEntitySubLevelReactionWheel> ignored : sub.getPlot().getBlockEntityReactionWheelMap()) wheelCount++;
            // The active flag comes from whether the reaction wheel manager reports that it needs
            // ticking, and is separate from the wheel count.
            boolean wheelsActive = sub.getReactionWheelManager().needsTicking();
            send(ctx, kv("wheels", Component.literal(String.format(Locale.ROOT,
                "%d  (active=%s)", wheelCount, wheelsActive))
                .withStyle(wheelCount > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)));
        } catch (Throwable t) {
            send(ctx, kv("wheels", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Queued force groups
        try {
            Object2ObjectMap<ForceGroup, QueuedForceGroup> qfg = sub.getQueuedForceGroups();
            // A null map is reported as 0; the line turns yellow when at least one force group is
            // queued.
            int qSize = qfg == null ? 0 : qfg.size();
            send(ctx, kv("queuedForces", Component.literal(Integer.toString(qSize))
                .withStyle(qSize > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY)));
        } catch (Throwable t) {
            send(ctx, kv("queuedForces", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Network pose drift — distance between logical and last-networked pose
        try {
            Pose3d net = sub.lastNetworkedPose();
            // Drift is the straight-line distance between the logical and last-networked
            // positions; dx=3, dy=4, dz=0 gives 5.000 m.
            double dx = p.x() - net.position().x, dy = p.y() - net.position().y, dz = p.z() - net.position().z;
            double drift = Math.sqrt(dx*dx + dy*dy + dz*dz);
            // Below 0.5 m is green, below 5 m is yellow, anything else is red, so the 5.000 m
            // example above shows red.
            ChatFormatting c = drift < 0.5 ? ChatFormatting.GREEN : drift < 5 ? ChatFormatting.YELLOW : ChatFormatting.RED;
            send(ctx, kv("netDrift", Component.literal(String.format(Locale.ROOT, "%.3f m", drift)).withStyle(c)));
        } catch (Throwable t) {
            send(ctx, kv("netDrift", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Ship ownership, if one was recorded
        try {
            ShipOwnership.Owner owner = ShipOwnership.read(sub);
            MutableComponent ownerLine;
            // A null owner and an owner that reports itself empty both print "none recorded".
            if (owner == null || owner.isEmpty()) {
                ownerLine = Component.literal("none recorded").withStyle(ChatFormatting.DARK_GRAY);
            } else {
                // Falls back to the text of owner() when no name is stored.
                String who = owner.ownerName() != null ? owner.ownerName() : String.valueOf(owner.owner());
                // Origin keys are joined with commas, e.g. two keys a and b give "  origin=a,b".
                String extra = owner.originKeys().isEmpty() ? "" :
                    "  origin=" + String.join(",", owner.originKeys());
                ownerLine = Component.literal(who + extra + "  (" + owner.how() + ")")
                    .withStyle(ChatFormatting.WHITE);
            }
            send(ctx, kv("owner", ownerLine));
        } catch (Throwable t) {
            // The owner line is optional; skip it when it can't be read
        }

        // Loaded chunks + block entity actors
        send(ctx, kv("loaded", Component.literal(String.format(Locale.ROOT,
            "chunks=%d  sableActors=%d",
            sub.getPlot().getLoadedChunks().size(), countBlockEntities(sub))).withStyle(ChatFormatting.WHITE)));

        try {
            // Lines from state through storage all come from this one snapshot, so one failure
            // here replaces all of them that have not been sent yet.
            var diagnostics = dev.renlarel.shtreimel.observability.SubLevelDiagnostics.capture(
                hit.dimension(), hit.container(), sub, true);
            send(ctx, kv("state", Component.literal(String.format(Locale.ROOT,
                "bodyValid=%s  massValid=%s  frozen=%s",
                diagnostics.bodyValid(), diagnostics.massValid(), diagnostics.frozen()))
                .withStyle(diagnostics.bodyValid() && diagnostics.massValid() ? ChatFormatting.GREEN : ChatFormatting.RED)));
            send(ctx, kv("topology", Component.literal(String.format(Locale.ROOT,
                "connected=%s  loadingDependencies=%s  splitParent=%s",
                unavailableIfNegative(diagnostics.connectedCount()),
                unavailableIfNegative(diagnostics.loadingDependencyCount()),
                diagnostics.splitParent() == null ? "none" : diagnostics.splitParent()))
                .withStyle(ChatFormatting.WHITE)));
            // When tickets are unsupported, a gray placeholder is printed instead of a count.
            if (diagnostics.ticketsSupported()) {
                // Two tickets a and b print as "2 a, b" in yellow; an empty list prints "0" in
                // dark gray.
                send(ctx, kv("loadTickets", Component.literal(
                    diagnostics.tickets().isEmpty() ? "0" :
                    diagnostics.tickets().size() + " " + String.join(", ", diagnostics.tickets()))
                    .withStyle(diagnostics.tickets().isEmpty() ? ChatFormatting.DARK_GRAY : ChatFormatting.YELLOW)));
            } else {
                send(ctx, kv("loadTickets", Component.literal("(requires Sable 2.x)")
                    .withStyle(ChatFormatting.DARK_GRAY)));
            }
            send(ctx, kv("storage", Component.literal(
                diagnostics.serializationPointer() == null
                    ? "(not serialized yet)"
                    : diagnostics.serializationPointer())
                .withStyle(ChatFormatting.GRAY)));
        } catch (Throwable t) {
            // Lines already sent before the throw stay in chat; the exception's simple class name
            // is shown in place of the rest.
            send(ctx, kv("diagnostics", Component.literal(
                "(unavailable: " + t.getClass().getSimpleName() + ")")
                .withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Players tracking this sub-level
        try {
            Collection<UUID> ids = sub.getTrackingPlayers();
            // An empty collection prints a gray 0 without touching the player list.
            if (ids.isEmpty()) {
                send(ctx, kv("tracking", Component.literal("0").withStyle(ChatFormatting.DARK_GRAY)));
            } else {
                MinecraftServer server = ctx.getSource().getServer();
                StringBuilder names = new StringBuilder();
                int count = 0;
                for (UUID id : ids) {
                    // getPlayer returns null for players who are not online, in which case the raw
                    // UUID is printed instead of a name.
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    // The post-increment adds a separator before every name except the first.
                    if (count++ > 0) names.append(", ");
                    names.append(player != null ? player.getGameProfile().getName() : id.toString());
                }
                send(ctx, kv("tracking", Component.literal(ids.size() + " (" + names + ")")
                    .withStyle(ChatFormatting.WHITE)));
            }
        } catch (Throwable t) {
            send(ctx, kv("tracking", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Heuristic scores
        try {
            // Without a level the score and signal lines are left out silently.
            if (level != null) {
                HeuristicScorer.Result score = HeuristicScorer.score(level, sub);
                MutableComponent scoreLine = Component.literal("")
                    .append(Component.literal("load_index=").withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.loadIndex(score.loadIndex()))
                    .append(Component.literal("  suspect=").withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.suspectScore(score.suspectScore()))
                    .append(Component.literal("   (heuristic; see README)").withStyle(ChatFormatting.DARK_GRAY));
                send(ctx, kv("score", scoreLine));

                // And a breakdown — which raw signals contributed how much
                StringBuilder sigs = new StringBuilder();
                // Signals are printed in the map's iteration order as key=value pairs separated by
                // spaces, each value to two decimals, e.g. "a=0.50 b=0.25".
                for (var entry : score.signals().entrySet()) {
                    if (sigs.length() > 0) sigs.append(' ');
                    sigs.append(entry.getKey()).append('=')
                        .append(String.format(Locale.ROOT, "%.2f", entry.getValue().normalized()));
                }
                send(ctx, kv("signals", Component.literal(sigs.toString()).withStyle(ChatFormatting.GRAY)));
            }
        } catch (Throwable t) {
            // Unlike the other fallbacks, this one is red and includes the exception's toString.
            send(ctx, kv("score", Component.literal("(failed: " + t + ")").withStyle(ChatFormatting.RED)));
        }

        // Only reached when no uncaught exception escaped; the two syntax errors at the top return
        // before anything is logged.
        mod.auditLog().recordObserve("info", ctx.getSource());
        return 1;
    }

    /**
     * Counts actors by iterating, because only an iterable is used here; it is called outside any
     * try, so a failure propagates out of execute.
     */
    private static int countBlockEntities(ServerSubLevel sub) {
        int n = 0;
        for (BlockEntitySubLevelActor ignored : sub.getPlot().getBlockEntityActors()) n++;
        return n;
    }

    /**
     * Indents two spaces and pads "key:" to 13 characters, e.g. "vel:" gets 9 trailing spaces
     * while "queuedForces:" is exactly 13 and gets none.
     */
    private static MutableComponent kv(String key, net.minecraft.network.chat.Component value) {
        return Component.literal("  ")
            .append(Component.literal(padRight(key + ":", 13)).withStyle(ChatFormatting.GRAY))
            .append(value);
    }

    private static String padRight(String s, int n) {
        // Strings already n characters or longer are returned unchanged, never truncated.
        if (s.length() >= n) return s;
        StringBuilder sb = new StringBuilder(n);
        sb.append(s);
        for (int i = s.length(); i < n; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * Negative counts from the diagnostics snapshot are printed as "unavailable" rather than as
     * numbers.
     */
    private static String unavailableIfNegative(int value) {
        return value < 0 ? "unavailable" : Integer.toString(value);
    }

    private static void send(CommandContext<CommandSourceStack> ctx, net.minecraft.network.chat.Component c) {
        // The false flag keeps the message to the caller rather than also broadcasting it to
        // server operators.
        ctx.getSource().sendSuccess(() -> c, false);
    }
}
