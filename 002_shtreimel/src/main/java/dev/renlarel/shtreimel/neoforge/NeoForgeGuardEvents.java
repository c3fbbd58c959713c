/*
 * Registers four listeners that ask PlayerGuard.mayTouchShipBlock about the affected position and
 * cancel the event when it answers false. Breaks, placements and left clicks are checked as EDIT,
 * right clicks as INTERACT. Every handler swallows any throwable, so a fault in the check leaves
 * the event uncancelled and the action goes ahead.
 */
package dev.renlarel.shtreimel.neoforge;

import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.renlarel.shtreimel.guard.claim.ClaimProvider;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * NeoForge bus listeners that cancel block break, place, and click events on ship blocks the
 * player may not touch, as decided by {@link PlayerGuard#mayTouchShipBlock}.
 */
final class NeoForgeGuardEvents {
    private NeoForgeGuardEvents() {
    }

    /**
     * Callers pass the NeoForge game bus. HIGH priority makes the cancellation happen before
     * normal-priority listeners see the event.
     */
    static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGH, NeoForgeGuardEvents::onBreak);
        bus.addListener(EventPriority.HIGH, NeoForgeGuardEvents::onPlace);
        bus.addListener(EventPriority.HIGH, NeoForgeGuardEvents::onRightClickBlock);
        bus.addListener(EventPriority.HIGH, NeoForgeGuardEvents::onLeftClickBlock);
    }

    private static void onBreak(BlockEvent.BreakEvent event) {
        try {
            // The event only exposes a level accessor, and the guard needs a real Level, so other
            // accessors pass through unchecked.
            if (!(event.getLevel() instanceof Level level)) {
                return;
            }
            if (!PlayerGuard.mayTouchShipBlock(
                    event.getPlayer(), level, event.getPos(), ClaimProvider.Action.EDIT
            )) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Placements by non-player entities, such as dispensers or mobs, are never cancelled here.
     */
    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        try {
            // only player placements are guarded
            if (!(event.getEntity() instanceof Player player)) {
                return;
            }
            if (!(event.getLevel() instanceof Level level)) {
                return;
            }
            if (!PlayerGuard.mayTouchShipBlock(player, level, event.getPos(), ClaimProvider.Action.EDIT)) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (!PlayerGuard.mayTouchShipBlock(
                    event.getEntity(), event.getLevel(), event.getPos(), ClaimProvider.Action.INTERACT
            )) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A left click starts breaking the block, so it is held to EDIT rather than INTERACT.
     */
    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        try {
            if (!PlayerGuard.mayTouchShipBlock(
                    event.getEntity(), event.getLevel(), event.getPos(), ClaimProvider.Action.EDIT
            )) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }
}
