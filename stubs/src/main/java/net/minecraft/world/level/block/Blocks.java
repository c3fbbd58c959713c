// Stand-in for Minecraft's Blocks: the block types the project and the host use.
package net.minecraft.world.level.block;

import org.jetbrains.annotations.Nullable;

public final class Blocks {
    public static final Block AIR = new Block("air", true);
    public static final Block STONE = new Block("stone");
    public static final Block BEDROCK = new Block("bedrock");
    public static final Block DIRT = new Block("dirt");
    public static final Block OAK_PLANKS = new Block("oak_planks");
    public static final Block GLASS = new Block("glass");
    public static final Block TNT = new Block("tnt");

    private Blocks() {}

    static void init() {}

    /** The block with this id ({@code minecraft:} assumed when absent), or null. */
    public static @Nullable Block byId(String id) { return Block.byId(id); }
}
