/*
 * Prints a multi-line diagnostic report for one loaded sub-level named by UUID. execute parses the
 * UUID, resolves it through the SubLevelRegistry, and sends each row built by kv (a padded grey
 * key followed by a value) through send. The mass, wheels, queued-force, drift, tracking and
 * load-score rows each catch Throwable on their own, so a failure in one prints a placeholder and
 * the remaining rows still appear. The header, dim, plot, pose, bounding-box, velocity and loaded
 * rows are not guarded. The command is gated by OBSERVE with level 2, and an audit entry is
 * recorded after the last row.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.LoadAnalyzer;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3dc;

/**
 * {@code /shtreimel info <uuid>}. Aggregates:
 * <ul>
 *   <li>name, UUID, dimension, plot, origin</li>
 *   <li>logical pose + linear/angular velocity</li>
 *   <li>bounding box + mass / centre-of-mass summary</li>
 *   <li>reaction-wheel count</li>
 *   <li>queued-force count (the {@code queuedForceGroups} map, not the wheels)</li>
 *   <li>tracking player names (server-tracking)</li>
 *   <li>chunk count + block-entity count</li>
 *   <li>last-known network drift</li>
 *   <li>{@code load_index}, suspect score and signals from
 *       {@link LoadAnalyzer}</li>
 * </ul>
 */
public final class InfoCommand {
    private InfoCommand() {
    }

    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
        new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
        new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    public static void register(LiteralArgumentBuilder<CommandSourceStack> namespace) {
        namespace.then(Commands.literal("info")
            .requires(cs -> ShtreimelPermissions.check(cs, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(InfoCommand::execute)));
    }

    /**
     * Returns 1 once the report is complete. An exception from one of the unguarded rows aborts
     * the command before the audit record is written.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Shtreimel mod = Shtreimel.instance();
        SubLevelRegistry reg = mod.registry();

        UUID uuid;
        try {
            // A word argument accepts any token; UUID.fromString throws IllegalArgumentException
            // on a malformed value, which becomes a command error.
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException e) {
            throw ERROR_INVALID_UUID.create();
        }
        SubLevelRegistry.RegisteredSubLevel found = reg.find(uuid)
            .orElseThrow(ERROR_NOT_FOUND::create);
        ServerSubLevel sl = found.subLevel();
        // getLevel returns null when the server has no level for that dimension key. Only the
        // load-analysis section checks for this and is skipped in that case.
        ServerLevel level = ctx.getSource().getServer().getLevel(found.dimension());

        Pose3dc pose = sl.logicalPose();
        Vector3dc p = pose.position();
        BoundingBox3dc bb = sl.boundingBox();

        // The header's buttons issue the tp, freeze and archive save commands for this UUID. Those
        // commands then apply their own permission checks.
        send(ctx, CommandFormatting.header("Sub-level ").append(CommandFormatting.name(sl))
            .append(Component.literal("  ")).append(CommandFormatting.clickableUuid(uuid))
            .append(Component.literal("  "))
            .append(CommandFormatting.tpButton("/shtreimel tp " + uuid, "[teleport]"))
            .append(Component.literal("  "))
            .append(CommandFormatting.runCommandButton("[freeze]", "/shtreimel freeze " + uuid, ChatFormatting.LIGHT_PURPLE))
            .append(Component.literal("  "))
            .append(CommandFormatting.runCommandButton("[archive]", "/shtreimel archive save " + uuid, ChatFormatting.BLUE)));
        send(ctx, kv("dim", CommandFormatting.dim(found.dimension())));
        // The plot coordinates are plotPos x and z, while the origin shows the container origin's
        // x and y components.
        send(ctx, kv("plot", Component.literal(String.format(Locale.ROOT, "(%d, %d)  origin=(%d,%d)",
            sl.getPlot().plotPos.x, sl.getPlot().plotPos.z,
            found.container().getOrigin().x, found.container().getOrigin().y)).withStyle(ChatFormatting.WHITE)));
        send(ctx, kv("pose", Component.literal(String.format(Locale.ROOT,
            "pos=(%.4f, %.4f, %.4f)  orient=%s",
            p.x(), p.y(), p.z(),
            CommandFormatting.quaternionDescriptor(pose.orientation()))).withStyle(ChatFormatting.WHITE)));
        // Size is max minus min on each axis. Example: minX 10.00 and maxX 14.50 print as size x
        // 4.5.
        send(ctx, kv("bb", Component.literal(String.format(Locale.ROOT,
            "min=(%.2f,%.2f,%.2f) max=(%.2f,%.2f,%.2f)  size=(%.1f,%.1f,%.1f)",
            bb.minX(), bb.minY(), bb.minZ(),
            bb.maxX(), bb.maxY(), bb.maxZ(),
            bb.maxX()-bb.minX(), bb.maxY()-bb.minY(), bb.maxZ()-bb.minZ()))
            .withStyle(ChatFormatting.WHITE)));
        // Only the magnitudes of the latest linear and angular velocity vectors are shown; their
        // directions are not.
        send(ctx, kv("vel", Component.literal(String.format(Locale.ROOT,
            "lin=%.3f m/s  ang=%.3f rad/s",
            sl.latestLinearVelocity.length(), sl.latestAngularVelocity.length()))
            .withStyle(ChatFormatting.WHITE)));

        // Mass + centre of mass.
        try {
            MassData md = sl.getMassTracker();
            Vector3dc com = md.getCenterOfMass();
            boolean invalid = md.isInvalid();
            // An invalid mass tracker adds the " (INVALID)" suffix and turns the whole row red. A
            // null centre of mass prints as "null" instead of throwing.
            send(ctx, kv("mass", Component.literal(String.format(Locale.ROOT,
                "mass=%.2f%s  com=%s", md.getMass(),
                invalid ? " (INVALID)" : "",
                com == null ? "null" : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", com.x(), com.y(), com.z())))
                .withStyle(invalid ? ChatFormatting.RED : ChatFormatting.WHITE)));
        } catch (Throwable t) {
            send(ctx, kv("mass", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Reaction wheels: count + active state from ReactionWheelManager.
        try {
            int wheelCount = 0;
            // The wheel map is counted by iterating it, and "active" reflects whether the reaction
            // wheel manager needs ticking.
            for (var ignored : sl.getPlot().getBlockEntityReactionWheelMap()) wheelCount++;
            boolean active = sl.getReactionWheelManager().needsTicking();
            send(ctx, kv("wheels", Component.literal(String.format(Locale.ROOT,
                "%d  (active=%s)", wheelCount, active))
                .withStyle(wheelCount > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)));
        } catch (Throwable t) {
            send(ctx, kv("wheels", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Queued force groups.
        try {
            Object2ObjectMap<?, ?> qfg = sl.getQueuedForceGroups();
            // A null queued-force map counts as 0. The row turns yellow whenever any group is
            // pending.
            int qfgSize = qfg == null ? 0 : qfg.size();
            send(ctx, kv("queuedForces", Component.literal(Integer.toString(qfgSize))
                .withStyle(qfgSize > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY)));
        } catch (Throwable t) {
            send(ctx, kv("queuedForces", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Drift between the logical pose and the last networked pose.
        try {
            Pose3d lastPose = sl.lastNetworkedPose();
            // The drift is the straight-line distance between the logical and last networked
            // positions. Below 0.5 m it is green, below 5 m yellow, otherwise red. Example: dx=3,
            // dy=0, dz=4 gives 5.000 m, which is red because 5 is not below 5.
            double dx = p.x() - lastPose.position().x;
            double dy = p.y() - lastPose.position().y;
            double dz = p.z() - lastPose.position().z;
            double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
            ChatFormatting color = dist < 0.5 ? ChatFormatting.GREEN
                : dist < 5 ? ChatFormatting.YELLOW : ChatFormatting.RED;
            send(ctx, kv("netDrift", Component.literal(String.format(Locale.ROOT, "%.3f m", dist)).withStyle(color)));
        } catch (Throwable t) {
            send(ctx, kv("netDrift", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // This row is not wrapped in a try. The block-entity count comes from iterating the plot's
        // actors in countBlockEntities.
        send(ctx, kv("loaded", Component.literal(String.format(Locale.ROOT,
            "chunks=%d  blockEntities=%d",
            sl.getPlot().getLoadedChunks().size(),
            countBlockEntities(sl)))
            .withStyle(ChatFormatting.WHITE)));

        // Players tracking this sub-level.
        try {
            Collection<UUID> track = sl.getTrackingPlayers();
            if (track.isEmpty()) {
                send(ctx, kv("tracking", Component.literal("0").withStyle(ChatFormatting.DARK_GRAY)));
            } else {
                var srv = ctx.getSource().getServer();
                StringBuilder names = new StringBuilder();
                int shown = 0;
                // Players not found in the server's player list are shown by raw UUID. The shown
                // counter adds a comma only before the second and later names.
                for (UUID u : track) {
                    var player = srv.getPlayerList().getPlayer(u);
                    if (shown++ > 0) names.append(", ");
                    names.append(player == null ? u.toString() : player.getGameProfile().getName());
                }
                send(ctx, kv("tracking", Component.literal(track.size() + " (" + names + ")")
                    .withStyle(ChatFormatting.WHITE)));
            }
        } catch (Throwable t) {
            send(ctx, kv("tracking", Component.literal("(unavailable)").withStyle(ChatFormatting.DARK_GRAY)));
        }

        // Load analysis.
        try {
            if (level != null) {
                LoadAnalyzer.LoadScore score = LoadAnalyzer.analyze(level, sl);
                send(ctx, kv("score", Component.literal("")
                    .append(Component.literal("load_index=").withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.loadIndex(score.loadIndex()))
                    .append(Component.literal("  suspect=").withStyle(ChatFormatting.GRAY))
                    .append(CommandFormatting.suspectScore(score.suspectScore()))
                    .append(Component.literal("   (heuristic; see README)").withStyle(ChatFormatting.DARK_GRAY))));
                StringBuilder sb = new StringBuilder();
                // Signals are joined with spaces as key=value, each value to two decimals, in the
                // signal map's iteration order.
                for (var e : score.signals().entrySet()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(e.getKey()).append('=').append(String.format(Locale.ROOT, "%.2f", e.getValue().value()));
                }
                send(ctx, kv("signals", Component.literal(sb.toString()).withStyle(ChatFormatting.GRAY)));
            }
        } catch (Throwable t) {
            // Unlike the other sections, a failure here prints the exception's toString in red.
            send(ctx, kv("score", Component.literal("(failed: " + t + ")").withStyle(ChatFormatting.RED)));
        }

        mod.auditLog().record("info", ctx.getSource());
        return 1;
    }

    private static int countBlockEntities(ServerSubLevel sl) {
        int n = 0;
        for (var be : sl.getPlot().getBlockEntityActors()) n++;
        return n;
    }

    /**
     * Indents the row by two spaces and pads "key:" to 13 characters so the values line up.
     * Example: "dim:" gets nine spaces. "queuedForces:" is exactly 13 characters and gets none, so
     * its value follows immediately.
     */
    private static MutableComponent kv(String key, Component value) {
        return Component.literal("  ").append(Component.literal(padRight(key + ":", 13)).withStyle(ChatFormatting.GRAY))
            .append(value);
    }

    /**
     * Returns s unchanged when it already reaches width. It never truncates, so longer keys push
     * their value to the right.
     */
    private static String padRight(String s, int width) {
        if (s.length() >= width) return s;
        StringBuilder sb = new StringBuilder(width);
        sb.append(s);
        for (int i = s.length(); i < width; i++) sb.append(' ');
        return sb.toString();
    }

    /**
     * Sends with logging disabled, so report rows go only to the issuer and are not broadcast to
     * operators.
     */
    private static void send(CommandContext<CommandSourceStack> ctx, Component msg) {
        ctx.getSource().sendSuccess(() -> msg, false);
    }
}
