/*
 * Lets a player follow a sub-level's position over time. watch stores a WatchState with an expiry
 * tick and the sub-level's current position in WATCHERS, keyed first by player UUID and then by
 * sub-level UUID, and unwatch removes one such entry. onServerTick reads the server tick count and
 * goes over every entry. It ends expired watches, drops those whose sub-level is gone or whose
 * player is offline, and reports the rest. A report needs both enough ticks since the last one and
 * a move of at least 0.25 blocks from the last reported position. Durations and the tick spacing
 * come from ShtreimelConfig when its spec is loaded, and from fixed fallbacks otherwise.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.diagnostics.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/**
 * {@code /shtreimel watch <uuid> [seconds]} — periodically prints pose drift
 * for the target sub-level; {@code /shtreimel unwatch <uuid>} stops it.
 *
 * <p>Reports occur at most once per the configured minimum number of ticks
 * (default 2) when the sub-level has moved at least 0.25 blocks since the last
 * report. Stops after the duration elapses.
 */
public final class WatchCommand {

    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
        new SimpleCommandExceptionType(Component.literal("Watch requires a player issuer."));
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
        new SimpleCommandExceptionType(Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID =
        new SimpleCommandExceptionType(Component.literal("Not a valid UUID."));

    /**
     * The outer map is concurrent, while each per-player inner map is a plain HashMap. A player
     * has at most one watch per sub-level, so watching the same UUID again replaces its state and
     * restarts the expiry.
     */
    private static final Map<UUID, Map<UUID, WatchState>> WATCHERS = new ConcurrentHashMap<>();

    private WatchCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // maxDuration() is read once, when this tree is built, so the upper bound on seconds
        // reflects the config at registration. defaultDuration() runs inside the lambda and is
        // read on every execution.
        root.then(Commands.literal("watch")
            .requires(s -> ShtreimelPermissions.check(s, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(ctx -> watch(ctx, defaultDuration()))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, maxDuration()))
                    .executes(ctx -> watch(ctx, IntegerArgumentType.getInteger(ctx, "seconds"))))
            ));
        root.then(Commands.literal("unwatch")
            .requires(s -> ShtreimelPermissions.check(s, ShtreimelPermissions.OBSERVE, 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                .executes(WatchCommand::unwatch)
            ));
    }

    /**
     * Each of these three getters falls back to a constant when the config spec is not loaded: 30
     * s default, 600 s maximum and 2 ticks between events.
     */
    private static int defaultDuration() {
        return ShtreimelConfig.SPEC.isLoaded()
            ? ShtreimelConfig.WATCH_DEFAULT_DURATION_SECONDS.get()
            : 30;
    }

    private static int maxDuration() {
        return ShtreimelConfig.SPEC.isLoaded()
            ? ShtreimelConfig.WATCH_MAX_DURATION_SECONDS.get()
            : 600;
    }

    private static int minTicksBetweenEvents() {
        return ShtreimelConfig.SPEC.isLoaded()
            ? ShtreimelConfig.WATCH_MIN_TICKS_BETWEEN_EVENTS.get()
            : 2;
    }

    /**
     * Expiry is now plus seconds times 20 ticks, computed in long. At tick 1000, a 30 s watch
     * expires at tick 1600. lastEventTick starts at 0, so the spacing check passes on the first
     * tick. The stored start position is the pose at watch time, so the first report needs 0.25
     * blocks of movement from there.
     */
    private static int watch(CommandContext<CommandSourceStack> ctx, int seconds)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) throw ERROR_NOT_PLAYER.create();
        UUID uuid;
        try { uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid")); }
        catch (IllegalArgumentException e) { throw ERROR_INVALID_UUID.create(); }
        SubLevelRegistry.RegisteredSubLevel rec = Shtreimel.instance().registry().find(uuid).orElseThrow(ERROR_NOT_FOUND::create);

        long expiry = player.serverLevel().getServer().getTickCount() + seconds * 20L;
        WATCHERS.computeIfAbsent(player.getUUID(), k -> new HashMap<>())
            .put(uuid, new WatchState(expiry, rec.subLevel().logicalPose().position().x,
                rec.subLevel().logicalPose().position().y,
                rec.subLevel().logicalPose().position().z,
                0L));

        ctx.getSource().sendSuccess(
            () -> Component.literal("Watching ").append(CommandFormatting.clickableUuid(uuid))
                .append(Component.literal(" for " + seconds + "s.").withStyle(ChatFormatting.GRAY)),
            false);
        return 1;
    }

    /**
     * Replies "Unwatched" even when no such watch existed. An inner map emptied here is removed by
     * the next onServerTick, since that tick returns true for empty maps.
     */
    private static int unwatch(CommandContext<CommandSourceStack> ctx)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) throw ERROR_NOT_PLAYER.create();
        UUID uuid;
        try { uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid")); }
        catch (IllegalArgumentException e) { throw ERROR_INVALID_UUID.create(); }

        Map<UUID, WatchState> watches = WATCHERS.get(player.getUUID());
        if (watches != null) watches.remove(uuid);
        ctx.getSource().sendSuccess(
            () -> Component.literal("Unwatched ").append(CommandFormatting.clickableUuid(uuid)),
            false);
        return 1;
    }

    /**
     * Checks run in this order for each watch: expiry with a grey stop message, then tick spacing,
     * then registry lookup with a red vanished message, then the drift test. The rate-limit check
     * runs before the lookup, so a vanished sub-level is only noticed on a tick where a report
     * would be allowed.
     */
    public static void onServerTick(MinecraftServer server) {
        if (WATCHERS.isEmpty()) return;
        long nowTick = server.getTickCount();
        SubLevelRegistry registry = Shtreimel.instance().registry();
        int minTicksBetweenEvents = minTicksBetweenEvents();
        WATCHERS.entrySet().removeIf(entry -> {
            UUID playerUuid = entry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            // An offline player loses all watches at once, with no message, even if they reconnect
            // before expiry.
            if (player == null) return true;
            Map<UUID, WatchState> watches = entry.getValue();
            watches.entrySet().removeIf(wentry -> {
                WatchState state = wentry.getValue();
                if (state.expiresAtTick <= nowTick) {
                    player.sendSystemMessage(Component.literal("Stopped watching ")
                        .append(CommandFormatting.clickableUuid(wentry.getKey())).withStyle(ChatFormatting.GRAY));
                    return true;
                }
                // With a minimum of 2 and a last report at tick 500, tick 501 is skipped and tick
                // 502 goes on to the remaining checks.
                if (nowTick - state.lastEventTick < minTicksBetweenEvents) return false;
                SubLevelRegistry.RegisteredSubLevel rec = registry.find(wentry.getKey()).orElse(null);
                if (rec == null) {
                    player.sendSystemMessage(Component.literal("Watched sub-level vanished: ")
                        .append(CommandFormatting.clickableUuid(wentry.getKey())).withStyle(ChatFormatting.RED));
                    return true;
                }
                Vector3d pos = rec.subLevel().logicalPose().position();
                double dx = pos.x() - state.lastX;
                double dy = pos.y() - state.lastY;
                double dz = pos.z() - state.lastZ;
                double drift2 = dx * dx + dy * dy + dz * dz;
                // Compares squared distance with 0.0625 to avoid a square root. A move of (0.2, 0,
                // 0.1) gives 0.05 and is not reported. Distance is measured from the last reported
                // position, so small steps add up until one crosses the limit.
                if (drift2 < 0.25 * 0.25) return false; // less than 0.25m since last event
                // Position and tick are updated only when a report is sent, which keeps both the
                // drift and the spacing measured from the last report.
                state.lastX = pos.x(); state.lastY = pos.y(); state.lastZ = pos.z();
                state.lastEventTick = nowTick;
                player.sendSystemMessage(Component.literal(
                    String.format(Locale.ROOT,
                        "[watch] uuid=%s pos=(%.2f, %.2f, %.2f) drift=%.2fm",
                        wentry.getKey(), pos.x(), pos.y(), pos.z(), Math.sqrt(drift2))
                ).withStyle(ChatFormatting.AQUA));
                return false;
            });
            // Returning true removes the player's outer entry once none of their watches remain.
            return watches.isEmpty();
        });
    }

    /** Drops all watch state. */
    public static void clear() { WATCHERS.clear(); }

    /**
     * Mutable and updated in place by onServerTick. Only the expiry is fixed at creation.
     */
    private static final class WatchState {
        final long expiresAtTick;
        double lastX, lastY, lastZ;
        long lastEventTick;
        WatchState(long expiresAtTick, double x, double y, double z, long lastEventTick) {
            this.expiresAtTick = expiresAtTick;
            this.lastX = x; this.lastY = y; this.lastZ = z;
            this.lastEventTick = lastEventTick;
        }
    }
}
