// Stand-in for Minecraft's WorldBorder: a square border around the origin.
package net.minecraft.world.level.border;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double size = MAX_SIZE;

    public double getMinX() { return -Math.min(size, MAX_SIZE) / 2; }
    public double getMaxX() { return Math.min(size, MAX_SIZE) / 2; }
    public double getMinZ() { return getMinX(); }
    public double getMaxZ() { return getMaxX(); }

    public void setSize(double size) { this.size = size; }
}
