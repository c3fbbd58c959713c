// Stand-in for Minecraft's Blocks: the block types the project and the host use.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", true);
    public static final Block STONE = new Block("stone");
    public static final Block BEDROCK = new Block("bedrock");

    private Blocks() {}

    static void init() {}
}
