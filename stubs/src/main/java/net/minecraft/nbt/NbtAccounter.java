// Stand-in for Minecraft's NbtAccounter: the limits a read of NBT keeps to (here, how deep tags may nest).
package net.minecraft.nbt;

public final class NbtAccounter {
    private final int maxDepth;
    private int depth;

    private NbtAccounter(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    /** No limit on size; tags nest at most 512 deep. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(512);
    }

    public void pushDepth() {
        // Minecraft throws NbtAccounterException here instead.
        if (depth >= maxDepth) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        depth--;
    }
}
