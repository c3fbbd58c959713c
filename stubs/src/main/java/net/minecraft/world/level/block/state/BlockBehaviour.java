// Stand-in for Minecraft's BlockBehaviour: the base of blocks, and BlockStateBase, the base of block states.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) { this.owner = owner; }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean isAir() { return owner.isAir(); }

        /** Extra effects after the block was broken with {@code tool} (vanilla: ore experience); none here. */
        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
        }

        @Override
        public String toString() { return "Block{" + owner.getId() + "}"; }
    }
}
