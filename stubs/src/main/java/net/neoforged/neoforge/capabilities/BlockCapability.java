// Stand-in for NeoForge's BlockCapability: a capability that blocks expose through providers (none registered here).
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private final List<IBlockCapabilityProvider<T, C>> providers = new CopyOnWriteArrayList<>();

    @Nullable
    public T getCapability(Level level, BlockPos pos, C context) {
        return getCapability(level, pos, null, null, context);
    }

    /** The first non-null answer of the registered providers for the block at pos (state looked up when null). */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockState at = state != null ? state : level.getBlockState(pos);
        for (IBlockCapabilityProvider<T, C> provider : providers) {
            // blockEntity is ignored here; NeoForge hands providers the block entity too.
            T found = provider.getCapability(level, pos, at, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
