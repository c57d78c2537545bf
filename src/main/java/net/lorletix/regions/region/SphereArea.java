/*
 * Represents a spherical area by a block-lattice centre and radius, and tests containment by
 * squared distance, so no square root is taken per block. The min and max methods give the cube
 * that encloses the sphere, and volume uses the rounded continuous formula. expand, shift and
 * withVertical return new areas without changing this one, and withVertical turns the sphere into
 * a cylinder.
 */
package net.lorletix.regions.region;

import java.util.List;

/** A sphere defined by an integer-lattice centre and radius. */
public final class SphereArea implements Area {

    private final int centreX;
    private final int centreY;
    private final int centreZ;
    private final int radius;
    /**
     * Held as a long so squaring a large radius cannot overflow int.
     */
    private final long radiusSquared;

    public SphereArea(int centreX, int centreY, int centreZ, int radius) {
        this.centreX = centreX;
        this.centreY = centreY;
        this.centreZ = centreZ;
        // Radii below 1 are raised to 1, so every sphere contains at least its centre.
        this.radius = Math.max(1, radius);
        this.radiusSquared = (long) this.radius * this.radius;
    }

    /** Builds a sphere whose radius is the rounded distance to the given surface point. */
    public static SphereArea between(BlockVec centre, BlockVec edge) {
        // Differences are taken as longs so squaring them cannot overflow. With centre (0,0,0) and
        // edge (3,4,0), the distance is 5 and the radius is 5.
        long dx = edge.x() - centre.x();
        long dy = edge.y() - centre.y();
        long dz = edge.z() - centre.z();
        int radius = (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        return new SphereArea(centre.x(), centre.y(), centre.z(), Math.max(1, radius));
    }

    public int radius() {
        return radius;
    }

    public BlockVec centre() {
        return new BlockVec(centreX, centreY, centreZ);
    }

    @Override
    public RegionType type() {
        return RegionType.SPHERE;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // The boundary is inclusive: with radius 5, point (3,4,0) gives 25 <= 25 and is inside.
        long dx = x - centreX;
        long dy = y - centreY;
        long dz = z - centreZ;
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    @Override public int minX() { return centreX - radius; }
    @Override public int minY() { return centreY - radius; }
    @Override public int minZ() { return centreZ - radius; }
    @Override public int maxX() { return centreX + radius; }
    @Override public int maxY() { return centreY + radius; }
    @Override public int maxZ() { return centreZ + radius; }

    /**
     * Worked examples: radius 1 gives 4.19, rounded to 4, and radius 5 gives 523.6, rounded to
     * 524.
     */
    @Override
    public long volume() {
        // 4/3 * pi * r^3
        return Math.max(1L, Math.round(4.1887902047863905 * radius * radius * radius));
    }

    @Override
    public List<BlockVec> points() {
        // Only the centre is reported as a defining point, since the radius is not a point.
        return List.of(centre());
    }

    @Override
    public Area expand(Direction direction, int amount) {
        // The direction is ignored and the radius grows or shrinks uniformly. With radius 3 and
        // amount -3 the result is 0, so null is returned.
        int result = radius + amount;
        return result < 1 ? null : new SphereArea(centreX, centreY, centreZ, result);
    }

    @Override
    public Area shift(int dx, int dy, int dz) {
        return new SphereArea(centreX + dx, centreY + dy, centreZ + dz, radius);
    }

    @Override
    public Area withVertical(int newMinY, int newMaxY) {
        if (newMinY > newMaxY) {
            return null;
        }
        // Gives a cylinder on the same centre with the sphere's radius as both radius arguments,
        // spanning the new vertical range.
        return new CylinderArea(centreX, centreZ, radius, radius, newMinY, newMaxY);
    }

    @Override
    public String toString() {
        return "sphere r=" + radius + " in (" + centre() + ")";
    }
}
