// Stand-in for sable-companion's BoundingBox3ic: read-only integer block box (inclusive corners).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
