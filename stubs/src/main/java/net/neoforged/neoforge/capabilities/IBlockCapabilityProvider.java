// Stand-in for NeoForge's IBlockCapabilityProvider: supplies a block capability at a position, or null.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IBlockCapabilityProvider<T, C> {
    /**
     * Unlike NeoForge, there is no block entity parameter.
     */
    @Nullable
    T getCapability(Level level, BlockPos pos, BlockState state, C context);
}
