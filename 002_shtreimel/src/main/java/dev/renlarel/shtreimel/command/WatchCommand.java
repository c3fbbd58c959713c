/*
 * Lets a player subscribe to a loaded sub-level and receive private chat messages whenever it has
 * moved, until the watch expires, is removed, or the sub-level disappears. watch records an expiry
 * tick and the current position as a baseline in a two-level map of player to sub-level to state;
 * unwatch deletes one entry. The server tick must call onServerTick, which walks every entry,
 * expires or drops it, applies the rate limit, and reports movement measured against the last
 * reported position, then updates that baseline. Durations, the cap and the rate limit come from
 * config when it is loaded, otherwise from fixed fallbacks.
 */
package dev.renlarel.shtreimel.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.renlarel.shtreimel.Shtreimel;
import dev.renlarel.shtreimel.ShtreimelConfig;
import dev.renlarel.shtreimel.command.arg.SubLevelUuidArgument;
import dev.renlarel.shtreimel.observability.SubLevelRegistry;
import dev.renlarel.shtreimel.permission.ShtreimelPermissions;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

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
 * Subscribe to a specific sub-level UUID and receive position-change events
 * as private chat messages. Auto-expires after N seconds (default from
 * {@link ShtreimelConfig#WATCH_DEFAULT_DURATION_SECONDS}, hard-capped by
 * {@link ShtreimelConfig#WATCH_MAX_DURATION_SECONDS}).
 *
 * Watches are **per-player**: each subscribing player sees only their own
 * events.
 *
 * Watch store lives in a static concurrent map and is ticked by
 * {@link #onServerTick(MinecraftServer)}.
 */
public final class WatchCommand {

    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.literal("Watch requires a player issuer."));
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND = new SimpleCommandExceptionType(
            Component.literal("No sub-level with that UUID is loaded."));
    private static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(
            Component.literal("Not a valid UUID."));

    /**
     * Active watches, keyed by WATCHING player UUID then the watched sub-level
     * UUID. Per-player scoping keeps each subscriber's stream private.
     */
    private static final Map<UUID, Map<UUID, WatchState>> WATCHERS = new ConcurrentHashMap<>();

    private WatchCommand() {}

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("watch")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                    .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                    .executes(ctx -> watch(ctx, defaultDuration()))
                    // The cap is read when the command runs, so a config loaded or changed after
                    // registration applies.
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                            .executes(ctx -> watch(ctx, Math.min(IntegerArgumentType.getInteger(ctx, "seconds"), maxDuration())))
                    )
            )
        );
        root.then(Commands.literal("unwatch")
            .requires(s -> ShtreimelPermissions.check(s, "shtreimel.observe", 2))
            .then(Commands.argument("uuid", StringArgumentType.word())
                    .suggests(SubLevelUuidArgument.SUGGEST_LOADED_UUIDS)
                    .executes(WatchCommand::unwatch)
            )
        );
    }

    /**
     * Fallbacks of 30 s, 600 s and 2 ticks apply while the config spec is not loaded.
     */
    private static int defaultDuration() {
        return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.WATCH_DEFAULT_DURATION_SECONDS.get() : 30;
    }
    private static int maxDuration() {
        return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.WATCH_MAX_DURATION_SECONDS.get() : 600;
    }
    private static int minTicksBetweenEvents() {
        return ShtreimelConfig.SPEC.isLoaded() ? ShtreimelConfig.WATCH_MIN_TICKS_BETWEEN_EVENTS.get() : 2;
    }

    private static int watch(CommandContext<CommandSourceStack> ctx, int seconds) throws CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException ex) {
            throw ERROR_INVALID_UUID.create();
        }
        SubLevelRegistry.DimensionAndSubLevel hit = Shtreimel.instance().registry()
                .findByUuid(uuid).orElseThrow(ERROR_NOT_FOUND::create);

        // 20L forces long arithmetic, so a large seconds value cannot overflow int; watching for
        // 30 s at tick 1000 expires at tick 1600.
        long expiresAtTick = player.serverLevel().getServer().getTickCount() + seconds * 20L;
        // The baseline is the position at watch time and lastEventTick starts at 0, so the first
        // tick that passes the rate limit can report drift since the command ran.
        WATCHERS.computeIfAbsent(player.getUUID(), k -> new HashMap<>()).put(uuid,
                new WatchState(expiresAtTick,
                        hit.subLevel().logicalPose().position().x,
                        hit.subLevel().logicalPose().position().y,
                        hit.subLevel().logicalPose().position().z,
                        0L));
        ctx.getSource().sendSuccess(() -> Component.literal("Watching ")
                .append(CommandFormatting.clickableUuid(uuid))
                .append(Component.literal(" for " + seconds + "s.").withStyle(ChatFormatting.GRAY)),
                false);
        return Command.SINGLE_SUCCESS;
    }

    private static int unwatch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            throw ERROR_NOT_PLAYER.create();
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(StringArgumentType.getString(ctx, "uuid"));
        } catch (IllegalArgumentException ex) {
            throw ERROR_INVALID_UUID.create();
        }
        Map<UUID, WatchState> mine = WATCHERS.get(player.getUUID());
        // Unwatching something not watched still succeeds silently; an inner map left empty is
        // removed on the next tick.
        if (mine != null) mine.remove(uuid);
        ctx.getSource().sendSuccess(() -> Component.literal("Unwatched ")
                .append(CommandFormatting.clickableUuid(uuid)),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Tick the watch store: expire old watches and report sub-levels that moved.
     */
    public static void onServerTick(MinecraftServer server) {
        // Skipping when nothing is watched avoids the registry and config lookups on every idle
        // tick.
        if (WATCHERS.isEmpty()) return;
        long now = server.getTickCount();
        SubLevelRegistry registry = Shtreimel.instance().registry();
        int minDelta = minTicksBetweenEvents();

        // Per-player step. Drop the player entry entirely once their watch set is
        // empty or their player object is gone (disconnected).
        WATCHERS.entrySet().removeIf(watcherEntry -> {
            UUID watcherUuid = watcherEntry.getKey();
            ServerPlayer player = server.getPlayerList().getPlayer(watcherUuid);
            // A watcher who is no longer online loses all their watches without any message.
            if (player == null) return true;
            Map<UUID, WatchState> subs = watcherEntry.getValue();
            subs.entrySet().removeIf(e -> {
                WatchState st = e.getValue();
                // Expiry is checked before the rate limit, so an expired watch is dropped with a
                // notice even on a rate-limited tick.
                if (st.expiresAtTick <= now) {
                    player.sendSystemMessage(Component.literal("Stopped watching ")
                            .append(CommandFormatting.clickableUuid(e.getKey()))
                            .withStyle(ChatFormatting.GRAY));
                    return true;
                }
                // With minDelta 2 and a last event at tick 100, tick 101 is skipped and tick 102
                // may report. Because this check comes first, a vanished sub-level is only noticed
                // on ticks that pass it.
                if (now - st.lastEventTick < minDelta) return false;
                SubLevelRegistry.DimensionAndSubLevel hit = registry.findByUuid(e.getKey()).orElse(null);
                if (hit == null) {
                    // Sub-level vanished (despawned, removed) - drop the watch.
                    player.sendSystemMessage(Component.literal("Watched sub-level vanished: ")
                            .append(CommandFormatting.clickableUuid(e.getKey()))
                            .withStyle(ChatFormatting.RED));
                    return true;
                }
                ServerSubLevel sub = hit.subLevel();
                Vector3d p = sub.logicalPose().position();
                double dx = p.x - st.lastX;
                double dy = p.y - st.lastY;
                double dz = p.z - st.lastZ;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Compares squared distance to 0.0625 to avoid a square root. Drift is measured
                // from the last reported position, so slow creep accumulates across ticks until it
                // reaches 0.25 m.
                if (d2 < 0.25 * 0.25) return false; // not moved enough

                // Moving the baseline and event tick here makes the next report relative to this
                // one and rate-limited from now.
                st.lastX = p.x; st.lastY = p.y; st.lastZ = p.z;
                st.lastEventTick = now;
                player.sendSystemMessage(Component.literal(String.format(
                        Locale.ROOT, "[watch] uuid=%s pos=(%.2f, %.2f, %.2f) drift=%.2fm",
                        e.getKey(), p.x, p.y, p.z, Math.sqrt(d2))).withStyle(ChatFormatting.AQUA));
                return false;
            });
            // Removing the player entry once it is empty keeps the outer map, and the early return
            // above, accurate.
            return subs.isEmpty();
        });
    }

    /** Wipes all watch state. */
    public static void clear() {
        // Drops every player's watches without sending any stop messages.
        WATCHERS.clear();
    }

    /**
     * Mutable per-watch state; only the baseline and lastEventTick change, and only inside the
     * tick pass.
     */
    private static final class WatchState {
        final long expiresAtTick;
        double lastX, lastY, lastZ;
        long lastEventTick;
        WatchState(long expires, double x, double y, double z, long lastEvent) {
            this.expiresAtTick = expires;
            this.lastX = x; this.lastY = y; this.lastZ = z;
            this.lastEventTick = lastEvent;
        }
    }
}
