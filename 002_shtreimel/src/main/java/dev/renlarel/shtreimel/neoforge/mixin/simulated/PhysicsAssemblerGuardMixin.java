package dev.renlarel.shtreimel.neoforge.mixin.simulated;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.renlarel.shtreimel.guard.AssemblyGuard;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;
import dev.renlarel.shtreimel.neoforge.guard.SimulatedGuard;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards the Physics Assembler.
 *
 * <p>Attribution has no parameter to ride, so a <em>frame</em> carries it:
 *
 * <ul>
 *   <li>frame ({@link #shtreimel$frameAssembly}, around {@code assembleOrDisassemble()}): takes the
 *       {@link SimulatedGuard#setPendingAssembler} hint from the lever packet and pushes the
 *       player + the assembler position onto {@link GuardContext} for the duration of the call;
 *   <li>disassembly check ({@link #shtreimel$guardDisassembly}): throws an
 *       {@link AssemblyException} when {@link AssemblyGuard#deniedDisassembly} refuses the retract.
 * </ul>
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity",
        remap = false)
public abstract class PhysicsAssemblerGuardMixin {
    /**
     * Wraps the whole call so the pushed context covers everything assembleOrDisassemble does,
     * including the disassembly check below.
     */
    @WrapMethod(method = "assembleOrDisassemble", require = 0)
    private void shtreimel$frameAssembly(Operation<Void> original) {
        // Counts only the pushes that succeeded, so the finally block pops exactly as many as were
        // pushed and the context stack stays balanced.
        int pushes = 0;
        if (GuardSettings.enabled) {
            try {
                final BlockEntity self = (BlockEntity) (Object) this;
                if (self.getLevel() instanceof ServerLevel level) {
                    // The pending hint is looked up by assembler position and the current server
                    // tick. When it yields no player, only the assembly position is pushed.
                    final java.util.UUID player = SimulatedGuard.takePendingAssembler(
                            self.getBlockPos(), level.getServer().getTickCount());
                    if (player != null && GuardContext.pushPlayer(level, player)) {
                        pushes++;
                    }
                    if (GuardContext.pushAssembly(level, self.getBlockPos())) {
                        pushes++;
                    }
                }
            } catch (Throwable ignored) {
                // Attribution is best-effort; if it can't be set up the frame runs stock.
            }
        }
        // Pops in finally, so an AssemblyException or any other throw from the stock code cannot
        // leave a stale player on the context.
        try {
            original.call();
        } finally {
            for (int i = 0; i < pushes; i++) {
                GuardContext.pop();
            }
        }
    }

    /**
     * Runs at the tail, after the stock disassembly checks have passed, and adds a claim refusal
     * of its own.
     */
    @Inject(method = "throwDisassemblyExceptions", at = @At("TAIL"), require = 0)
    private void shtreimel$guardDisassembly(ServerSubLevel subLevel, CallbackInfo ci) throws AssemblyException {
        if (!GuardSettings.enabled || !GuardSettings.assemblyProtection || subLevel == null) {
            return;
        }
        AssemblyGuard.Denial denial = null;
        try {
            // The current player comes from the frame and may be null when no lever pull was
            // recorded.
            denial = AssemblyGuard.deniedDisassembly(subLevel, GuardContext.currentPlayer());
        } catch (Throwable ignored) {
            // Never let the guard break retraction under a changed call-site.
        }
        // The exception is thrown outside the try, so the catch above cannot swallow a refusal.
        if (denial != null) {
            throw new AssemblyException(Component.literal(
                    "Can't disassemble here: this spot is claimed by " + denial.owner()));
        }
    }
}
