// Stand-in for sable-companion's BoundingBox3ic: the read-only type of an integer block box (named in signatures only).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {}
