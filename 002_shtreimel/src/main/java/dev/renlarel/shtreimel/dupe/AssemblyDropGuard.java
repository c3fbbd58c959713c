package dev.renlarel.shtreimel.dupe;

import dev.renlarel.shtreimel.guard.GuardAudit;
import dev.renlarel.shtreimel.guard.GuardContext;
import dev.renlarel.shtreimel.guard.GuardSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/**
 * Refuses the item and XP drops produced while Sable removes the original blocks of an assembly
 * or disassembly: those blocks and their contents were already copied into the ship.
 */
public final class AssemblyDropGuard {

    /** The level and position of the block being removed. */
    private record Scope(Level level, BlockPos pos) {}

    /** The open scope of each thread; one at a time, a nested open leaves the outer scope in charge. */
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();

    private AssemblyDropGuard() {}

    /**
     * Opens a scope on the calling thread for the removal of the block at {@code pos}. Returns
     * true when a scope was opened and the caller must {@link #close()} it; false while drop
     * suppression is off or a scope is already open.
     */
    public static boolean open(Level level, BlockPos pos) {
        // A nested open returns false, and its caller must not close: close always removes the
        // scope, so it would end the outer one as well.
        if (!GuardSettings.suppressAssemblyDrops || SCOPE.get() != null) return false;
        // Stored as an immutable position, so a mutable position changed by the caller after
        // opening does not move the scope.
        SCOPE.set(new Scope(level, pos.immutable()));
        return true;
    }

    /** Closes the calling thread's scope. */
    public static void close() {
        SCOPE.remove();
    }

    /**
     * True when the entity is an item or XP drop added to the level of the calling thread's open
     * scope; each refusal is reported. Other entities, levels and threads pass.
     */
    public static boolean shouldSuppress(ServerLevel level, Entity entity) {
        if (!(entity instanceof ItemEntity) && !(entity instanceof ExperienceOrb)) return false;
        Scope scope = SCOPE.get();
        // Levels are compared by identity; a drop into any other level passes even while a scope
        // is open.
        if (scope == null || scope.level() != level) return false;
        // One report per refused entity, all at the position of the scope.
        GuardAudit.suppressedDrops(1, GuardContext.currentPlayer(), null, level.dimension(), scope.pos());
        return true;
    }

    /** Closes any scope left open on the calling thread. */
    public static void clear() {
        // Also works on a thread with no open scope, where it does nothing.
        SCOPE.remove();
    }
}
