// Stand-in for Create's BlockHelper: breaking a block on behalf of a machine or player.
package com.simibubi.create.foundation.utility;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BlockHelper {
    private BlockHelper() {
    }

    /** Breaks the block; the stand-in has no loot tables, so dropAction receives nothing. */
    public static void destroyBlockAs(Level level, BlockPos pos, @Nullable Player player, ItemStack usedTool,
                                      float effectChance, Consumer<ItemStack> dropAction) {
        if (level.getBlockState(pos).isAir()) return;
        level.destroyBlock(pos, false);
    }
}
