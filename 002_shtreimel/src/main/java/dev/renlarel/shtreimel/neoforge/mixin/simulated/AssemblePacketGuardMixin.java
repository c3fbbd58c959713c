package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.renlarel.shtreimel.guard.Principal;
import dev.renlarel.shtreimel.neoforge.guard.SimulatedGuard;

import foundry.veil.api.network.handler.ServerPacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards Simulated's assembler lever (serverbound {@code AssemblePacket}).
 *
 * <p>Two jobs:
 *
 * <ol>
 *   <li><b>Reach</b> — a lever pulled out of interaction range is audited and cancelled.
 *   <li><b>Context</b> — record who pulled which assembler, so the assembly frame
 *       ({@code PhysicsAssemblerGuardMixin}) can attribute its work to that player.
 * </ol>
 *
 * <p>The inject is {@code require = 0}, so it is skipped if it fails to bind.
 */
@Mixin(targets = "dev.simulated_team.simulated.network.packets.AssemblePacket", remap = false)
public abstract class AssemblePacketGuardMixin {
    @Shadow @Final private BlockPos pos;

    /**
     * Runs before the packet's own handling, so a cancelled pull never reaches the assembler.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, require = 0)
    private void shtreimel$guardLever(ServerPacketContext context, CallbackInfo ci) {
        if (!GuardSettings.enabled) {
            return;
        }
        try {
            final ServerPlayer player = context.player();
            final BlockPos target = this.pos;
            // With no player or position there is nothing to attribute, so the stock handler runs
            // unguarded.
            if (player == null || target == null) {
                return;
            }
            // A reach of 4.0 blocks from the player to the lever position; a pull from further
            // away is audited and dropped.
            if (GuardSettings.toolsEnabled && !player.canInteractWithBlock(target, 4.0)) {
                GuardAudit.denied("tool:physics_assembler_reach",
                        Principal.player(player.getUUID(), player.getGameProfile().getName()),
                        player.level().dimension(), target,
                        "assembler lever pulled out of reach (spoofed packet?)");
                ci.cancel();
                return;
            }
            // The use-permission check runs after the reach check, so an out-of-reach pull is
            // audited even where use would also be refused.
            if (!PlayerGuard.mayUseBlockAt(player, player.serverLevel(), target, "physics_assembler")) {
                ci.cancel();
                return;
            }
            // Recorded only once both checks pass, so the assembly frame never attributes work
            // from a refused pull.
            SimulatedGuard.setPendingAssembler(player, target);
        } catch (Throwable ignored) {
            // Never let the guard break the pull under a changed call-site.
        }
    }
}
