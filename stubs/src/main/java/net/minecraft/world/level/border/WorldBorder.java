// Stand-in for Minecraft's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public double getMinX() { return Math.max(centerX - size / 2, -MAX_SIZE / 2); }
    public double getMaxX() { return Math.min(centerX + size / 2, MAX_SIZE / 2); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -MAX_SIZE / 2); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, MAX_SIZE / 2); }

    public void setSize(double size) { this.size = size; }
}
