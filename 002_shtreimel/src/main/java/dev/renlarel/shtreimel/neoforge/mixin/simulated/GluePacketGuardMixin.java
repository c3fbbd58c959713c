/*
 * Hooks the start of the handler that both placement packets share and reads the packet's four
 * endpoint fields. It then either cancels handling or lets it run unchanged. The checks run in a
 * fixed order: first an audited reach test on the child end, then edit rights at both ends. A
 * missing value or any exception falls through to normal handling.
 */
package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.guard.PlayerGuard;
import dev.renlarel.shtreimel.guard.Principal;

import foundry.veil.api.network.handler.ServerPacketContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards Simulated's <b>Physics Glue</b> and <b>Blast Spring</b> placement packets: the child end
 * must be within reach, and the player must be allowed to edit at both ends.
 */
@Mixin(targets = {
        "dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket",
        "dev.simulated_team.simulated.network.packets.PlaceSpringPacket"
}, remap = false)
public abstract class GluePacketGuardMixin {
    // One mixin shadows these four fields for both target classes, so each packet class must
    // declare them under these names and types.
    @Shadow(remap = false) @Final private BlockPos parentPos;
    @Shadow(remap = false) @Final private BlockPos childPos;
    @Shadow(remap = false) @Final private Direction parentFacing;
    @Shadow(remap = false) @Final private Direction childFacing;

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, require = 0)
    private void shtreimel$guardEndpoints(ServerPacketContext context, CallbackInfo ci) {
        if (!GuardSettings.enabled || !GuardSettings.toolsEnabled) {
            return;
        }
        try {
            final ServerPlayer player = context.player();
            // If the player or any endpoint part is missing, the guard is skipped and the packet
            // goes through rather than being cancelled.
            if (player == null || this.parentPos == null || this.childPos == null
                    || this.parentFacing == null || this.childFacing == null) {
                return;
            }
            // Check the positions next to the picked faces.
            final BlockPos parent = this.parentPos.relative(this.parentFacing);
            // For example, childPos (10, 64, 10) with childFacing UP gives child (10, 65, 10), the
            // block next to the picked face; reach and edit rights are judged there.
            final BlockPos child = this.childPos.relative(this.childFacing);
            // Only the child end gets the 4.0 reach test; the parent end is checked only for edit
            // rights.
            if (!player.canInteractWithBlock(child, 4.0)) {
                GuardAudit.denied("tool:glue_or_spring_reach",
                        Principal.player(player.getUUID(), player.getGameProfile().getName()),
                        player.level().dimension(), child,
                        "glue or spring placed out of reach (spoofed packet?)");
                ci.cancel();
                return;
            }
            if (!PlayerGuard.mayEditAt(player, player.serverLevel(), parent, "glue_or_spring")
                    || !PlayerGuard.mayEditAt(player, player.serverLevel(), child, "glue_or_spring")) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // Never let the guard break placement under a changed call-site.
        }
    }
}
