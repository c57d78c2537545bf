package net.lorletix.regions.region;

import java.util.List;

/**
 * The shape of a region's extent, without any of the region's identity.
 */
public interface Area {

    RegionType type();

    boolean contains(int x, int y, int z);

    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    /** Block count. */
    long volume();

    /** The defining points of the shape. */
    List<BlockVec> points();

    /** A copy grown (or shrunk, negative) by {@code amount} towards {@code dir}; null if degenerate. */
    Area expand(Direction dir, int amount);

    /** A copy translated by the given delta. */
    Area shift(int dx, int dy, int dz);

    /** A copy with the vertical extent replaced. */
    Area withVertical(int minY, int maxY);

    default int sizeX() {
        // Bounds are inclusive, e.g. minX 0 and maxX 15 give 16, and equal bounds give 1.
        return maxX() - minX() + 1;
    }

    default int sizeY() {
        return maxY() - minY() + 1;
    }

    default int sizeZ() {
        return maxZ() - minZ() + 1;
    }

    default BlockVec min() {
        return new BlockVec(minX(), minY(), minZ());
    }

    default BlockVec max() {
        return new BlockVec(maxX(), maxY(), maxZ());
    }

    default BlockVec center() {
        // Integer division truncates toward zero, so the range -3..0 gives -1 rather than -2.
        return new BlockVec((minX() + maxX()) / 2, (minY() + maxY()) / 2, (minZ() + maxZ()) / 2);
    }

    /**
     * Whether two areas could share a block, using only the two bounding boxes. The global
     * region spans the whole world, so it counts as intersecting everything.
     */
    default boolean intersects(Area other) {
        // The global check comes before any bounds are read, so the global area's bounds never
        // matter here.
        if (type() == RegionType.GLOBAL || other.type() == RegionType.GLOBAL) {
            return true;
        }
        // Inclusive on both sides: boxes that only share a face count as intersecting. Two
        // cylinders can pass this test without sharing a block.
        return minX() <= other.maxX() && maxX() >= other.minX()
                && minY() <= other.maxY() && maxY() >= other.minY()
                && minZ() <= other.maxZ() && maxZ() >= other.minZ();
    }

    /** How many chunks the area's bounding box touches. */
    default long chunkSpan() {
        // >> 4 floors for negatives, so x -1 lies in chunk -1. For example, minX -1 and maxX 16
        // span chunks -1..1, which is 3. The long cast keeps the product from overflowing int.
        long chunksX = (long) (maxX() >> 4) - (minX() >> 4) + 1;
        long chunksZ = (long) (maxZ() >> 4) - (minZ() >> 4) + 1;
        return chunksX * chunksZ;
    }
}
