package dev.renlarel.shtreimel.guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Tells a player that a guard blocked their action, instead of nothing visibly
 * happening.
 *
 * <p>The only shared state is the per-player cooldown map, a {@link HashMap}
 * touched under a {@code synchronized} block.
 */
public final class GuardFeedback {

    private GuardFeedback() {
    }

    /** Cooldown bookkeeping, guarded by this map's monitor. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static volatile @Nullable MinecraftServer server;

    public static void bind(MinecraftServer bound) {
        server = bound;
    }

    public static void unbind() {
        server = null;
        synchronized (LAST) {
            LAST.clear();
        }
    }

    /** Message by uuid (action-bar, cooldown-throttled). No-op if offline/unknown. */
    public static void notify(@Nullable UUID player, String message) {
        if (player == null || !GuardSettings.feedbackEnabled) return;
        MinecraftServer s = server;
        if (s == null) return;
        try {
            ServerPlayer p = s.getPlayerList().getPlayer(player);
            if (p != null) notify(p, message);
        } catch (Throwable ignored) {
            // feedback failures are ignored
        }
    }

    /** Message directly to a player's action bar. Cooldown-throttled. */
    public static void notify(ServerPlayer player, String message) {
        if (!GuardSettings.feedbackEnabled) return;
        try {
            long now = player.server.getTickCount();
            synchronized (LAST) {
                Long last = LAST.get(player.getUUID());
                // The now >= last check lets a message through when the tick count went backwards,
                // for example after a server restart without unbind.
                if (last != null && now - last < GuardSettings.feedbackCooldownTicks && now >= last) return;
                // Clearing everything at the size limit keeps the map bounded, at the cost of
                // resetting every player's cooldown.
                if (LAST.size() > 4096) LAST.clear();
                LAST.put(player.getUUID(), now);
            }
            // The last-sent tick is stored before the message is sent, so a failed send still
            // starts the cooldown.
            player.displayClientMessage(Component.literal("Blocked: " + message).withStyle(ChatFormatting.RED), true);
        } catch (Throwable ignored) {
            // feedback failures are ignored
        }
    }
}
