// Stand-in for Minecraft's Block: a block type with its registry id and default state.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour {
    static final Map<String, Block> REGISTRY = new ConcurrentHashMap<>();
    private final String id;
    private final boolean air;
    private final BlockState defaultState;

    public Block(String id) { this(id, false); }

    public Block(String id, boolean air) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.air = air;
        this.defaultState = new BlockState(this);
        if (REGISTRY.putIfAbsent(this.id, this) != null) {
            throw new IllegalStateException("Duplicate block id " + this.id);
        }
    }

    /** The registry id, e.g. {@code minecraft:stone}. */
    public String getId() { return id; }
    public boolean isAir() { return air; }
    public BlockState defaultBlockState() { return defaultState; }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) dropResources(state, server, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /** On a server level, drops the block as an item entity at its centre, then its after-break extras. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        // Always exactly one item named by the block id, unlike Minecraft, which rolls the block's
        // loot table.
        server.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                new ItemStack(state.getBlock().getId(), 1)));
        state.spawnAfterBreak(server, pos, tool, true);
    }

    public static @Nullable Block byId(String id) {
        Blocks.init();
        return REGISTRY.get(id.contains(":") ? id : "minecraft:" + id);
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
