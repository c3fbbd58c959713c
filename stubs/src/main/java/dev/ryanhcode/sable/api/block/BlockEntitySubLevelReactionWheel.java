// Stand-in for Sable's BlockEntitySubLevelReactionWheel: a block entity on a ship that can turn it.
package dev.ryanhcode.sable.api.block;

public interface BlockEntitySubLevelReactionWheel {
    /** Whether the wheel currently wants to apply torque. */
    default boolean sable$isActive() {
        return true;
    }
}
