// Stand-in for Minecraft's ItemStack: a count of one item (named by its registry id).
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);
    private final String itemId;
    private int count;

    public ItemStack(String itemId, int count) {
        this.itemId = itemId;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || count <= 0 || itemId.equals("minecraft:air"); }

    @Override
    public String toString() { return count + " " + itemId; }
}
