/*
 * An upright elliptical cylinder: a block is inside when its y lies in the inclusive vertical
 * range and its x/z offset from the centre satisfies the normalised ellipse equation. The bounding
 * box is centre ± radius on each horizontal axis. The constructor clamps both radii to at least 1
 * and orders the y bounds. expand, shift and withVertical build new instances rather than changing
 * this one, with null for a degenerate result.
 */
package net.lorletix.regions.region;

import java.util.List;

/**
 * A vertical cylinder with an elliptical cross-section, bounded vertically.
 */
public final class CylinderArea implements Area {

    private final int centreX;
    private final int centreZ;
    private final int radiusX;
    private final int radiusZ;
    private final int minY;
    private final int maxY;

    public CylinderArea(int centreX, int centreZ, int radiusX, int radiusZ, int minY, int maxY) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        // Radii below 1 become 1, so contains never divides by zero.
        this.radiusX = Math.max(1, radiusX);
        this.radiusZ = Math.max(1, radiusZ);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    /** Builds from two picked points: the first is the centre, the second sets the rims and height. */
    public static CylinderArea between(BlockVec centre, BlockVec rim) {
        int rx = Math.max(1, Math.abs(rim.x() - centre.x()));
        int rz = Math.max(1, Math.abs(rim.z() - centre.z()));
        // a degenerate axis takes the larger radius for both, giving a circular cross-section
        if (rx <= 1 || rz <= 1) {
            int r = Math.max(rx, rz);
            rx = r;
            rz = r;
        }
        return new CylinderArea(centre.x(), centre.z(), rx, rz,
                Math.min(centre.y(), rim.y()), Math.max(centre.y(), rim.y()));
    }

    public int radiusX() {
        return radiusX;
    }

    public int radiusZ() {
        return radiusZ;
    }

    public BlockVec centre() {
        return new BlockVec(centreX, minY, centreZ);
    }

    @Override
    public RegionType type() {
        return RegionType.CYLINDER;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        if (y < minY || y > maxY) {
            return false;
        }
        // Example with radii 3/3 around the origin: (2,2) gives 4/9+4/9=0.89 and is inside; (3,1)
        // gives 1+1/9 and is outside.
        double dx = (double) (x - centreX) / radiusX;
        double dz = (double) (z - centreZ) / radiusZ;
        return (dx * dx + dz * dz) <= 1.0;
    }

    @Override
    public int minX() {
        return centreX - radiusX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return centreZ - radiusZ;
    }

    @Override
    public int maxX() {
        return centreX + radiusX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return centreZ + radiusZ;
    }

    @Override
    public long volume() {
        // π·rx·rz·height, rounded and at least 1. Radii 2/2 with height 10 give round(125.66)=126.
        return Math.max(1L, Math.round(Math.PI * radiusX * radiusZ * sizeY()));
    }

    @Override
    public List<BlockVec> points() {
        // Only the centre, placed at minY, is reported; the radii and height do not appear here.
        return List.of(centre());
    }

    @Override
    public Area expand(Direction dir, int amount) {
        int rx = radiusX;
        int rz = radiusZ;
        int lo = minY;
        int hi = maxY;
        // Both EAST and WEST change the one x radius, so the cylinder grows on both sides of the
        // centre; a negative amount shrinks it.
        switch (dir) {
            case EAST, WEST -> rx += amount;
            case NORTH, SOUTH -> rz += amount;
            case UP -> hi += amount;
            case DOWN -> lo -= amount;
            default -> {
            }
        }
        // A radius below 1 or an inverted height means nothing is left, so null is returned.
        if (rx < 1 || rz < 1 || lo > hi) {
            return null;
        }
        return new CylinderArea(centreX, centreZ, rx, rz, lo, hi);
    }

    @Override
    public Area shift(int dx, int dy, int dz) {
        return new CylinderArea(centreX + dx, centreZ + dz, radiusX, radiusZ, minY + dy, maxY + dy);
    }

    @Override
    public Area withVertical(int newMinY, int newMaxY) {
        if (newMinY > newMaxY) {
            return null;
        }
        return new CylinderArea(centreX, centreZ, radiusX, radiusZ, newMinY, newMaxY);
    }

    @Override
    public String toString() {
        return "cylinder r=" + radiusX + "/" + radiusZ + " y " + minY + "-" + maxY;
    }
}
