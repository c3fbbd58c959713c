// Stand-in for Minecraft's HopperBlockEntity: a hopper's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class HopperBlockEntity extends BlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /** The container block entity at pos (the stand-in has no container entities). */
    private static @Nullable Container getContainerAt(Level level, BlockPos pos, BlockState state, double x, double y, double z) {
        return level.getBlockEntity(pos) instanceof Container container ? container : null;
    }

    /** Moves the item entity's stack into the first empty slot; the emptied entity is discarded. */
    public static boolean addItem(Container container, ItemEntity item) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                container.setItem(slot, item.getItem());
                item.setItem(ItemStack.EMPTY);
                item.discard();
                return true;
            }
        }
        return false;
    }
}
