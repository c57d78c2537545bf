/*
 * Polygonal prism: vertex X and Z coordinates are copied into parallel arrays, and the bounding
 * box and normalised Y range are computed once in the constructor and never change. contains first
 * rejects points outside that box, then treats blocks lying on an edge as inside, and only then
 * falls back to even-odd ray casting. Every reshaping method builds a new instance rather than
 * changing this one.
 */
package net.lorletix.regions.region;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon region: a closed ring of vertices in the XZ plane with a vertical Y range.
 * Vertex coordinates are stored as plain ints.
 */
public final class PolygonArea implements Area {

    private final int[] xs;
    private final int[] zs;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;

    public PolygonArea(List<BlockVec> vertices, int minY, int maxY) {
        int count = vertices.size();
        xs = new int[count];
        zs = new int[count];
        // Sentinels: with an empty vertex list the box stays inverted (minX above maxX), so
        // contains rejects every point at the bounds check.
        int loX = Integer.MAX_VALUE;
        int loZ = Integer.MAX_VALUE;
        int hiX = Integer.MIN_VALUE;
        int hiZ = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            BlockVec v = vertices.get(i);
            xs[i] = v.x();
            zs[i] = v.z();
            loX = Math.min(loX, xs[i]);
            loZ = Math.min(loZ, zs[i]);
            hiX = Math.max(hiX, xs[i]);
            hiZ = Math.max(hiZ, zs[i]);
        }
        this.minX = loX;
        this.minZ = loZ;
        this.maxX = hiX;
        this.maxZ = hiZ;
        // A reversed Y range is swapped, so (64, 10) is stored as 10..64.
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    @Override
    public RegionType type() {
        return RegionType.POLYGON;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        if (x < minX || x > maxX || z < minZ || z > maxZ || y < minY || y > maxY) {
            return false;
        }
        // even-odd ray casting with the point and the vertices placed at block centres
        boolean inside = false;
        double px = x + 0.5;
        double pz = z + 0.5;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            double xi = xs[i] + 0.5;
            double zi = zs[i] + 0.5;
            double xj = xs[j] + 0.5;
            double zj = zs[j] + 0.5;
            // A block on an edge, whichever side of the polygon the edge faces, is inside.
            if ((long) (x - xs[j]) * (zs[i] - zs[j]) == (long) (z - zs[j]) * (xs[i] - xs[j])
                    && x >= Math.min(xs[i], xs[j]) && x <= Math.max(xs[i], xs[j])
                    && z >= Math.min(zs[i], zs[j]) && z <= Math.max(zs[i], zs[j])) {
                // Reached when the cross product of the block and the edge is zero and the block
                // lies within the edge's span. The cross product is computed in long so that large
                // coordinates cannot overflow int. For example, block (10,5) on edge
                // (10,0)-(10,10) of a 0..10 square.
                return true;
            }
            // Counts a crossing when the edge straddles the point's Z and the edge's X at that Z
            // lies to the right of the point; the straddle check also keeps zj - zi from being
            // zero in the division.
            if ((zi > pz) != (zj > pz)
                    && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public int minX() {
        return minX;
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int minZ() {
        return minZ;
    }

    @Override
    public int maxX() {
        return maxX;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int maxZ() {
        return maxZ;
    }

    @Override
    public long volume() {
        // shoelace formula; the area is floored at 1 so degenerate polygons
        // (collinear vertices) still have a volume
        long twiceArea = 0;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // For the square (0,0),(10,0),(10,10),(0,10), only edge (10,0)-(10,10) contributes, 20
            // * -10 = -200, giving an area of 100. The sign depends on winding, hence the abs.
            twiceArea += (long) (xs[j] + xs[i]) * (zs[j] - zs[i]);
        }
        long area = Math.max(1L, Math.abs(twiceArea) / 2);
        return area * sizeY();
    }

    @Override
    public List<BlockVec> points() {
        List<BlockVec> list = new ArrayList<>(xs.length);
        for (int i = 0; i < xs.length; i++) {
            // Y is always minY, so callers get only the XZ outline; the constructor reads only x
            // and z from these points.
            list.add(new BlockVec(xs[i], minY, zs[i]));
        }
        return list;
    }

    @Override
    public Area expand(Direction direction, int amount) {
        if (direction == Direction.UP) {
            // Vertical changes go through withVertical, so a negative amount that inverts the
            // range yields null.
            return withVertical(minY, maxY + amount);
        }
        if (direction == Direction.DOWN) {
            return withVertical(minY - amount, maxY);
        }
        // horizontal: push each vertex outward from the polygon centroid
        double cx = 0;
        double cz = 0;
        // The centre is the plain average of the vertices, not the area centroid. Any direction
        // other than UP or DOWN moves every vertex, so the polygon grows or shrinks on all sides
        // alike.
        for (int i = 0; i < xs.length; i++) {
            cx += xs[i];
            cz += zs[i];
        }
        cx /= xs.length;
        cz /= zs.length;
        List<BlockVec> moved = new ArrayList<>(xs.length);
        for (int i = 0; i < xs.length; i++) {
            double dx = xs[i] - cx;
            double dz = zs[i] - cz;
            double length = Math.sqrt(dx * dx + dz * dz);
            if (length < 1.0E-4) {
                moved.add(new BlockVec(xs[i], minY, zs[i]));
            } else if (length + amount <= 0) {
                // Pulled onto or past the centre, the polygon collapses.
                return null;
            } else {
                // Each vertex moves amount blocks along its line from the centre, rounded. For
                // example, with centre (5,5), vertex (10,10) and amount 2, the length is 7.07 and
                // each offset is 1.41, giving (11,11).
                int nx = (int) Math.round(xs[i] + dx / length * amount);
                int nz = (int) Math.round(zs[i] + dz / length * amount);
                moved.add(new BlockVec(nx, minY, nz));
            }
        }
        PolygonArea result = new PolygonArea(moved, minY, maxY);
        // an inward expansion can collapse the polygon; then there is no result
        if (result.sizeX() < 1 || result.sizeZ() < 1) {
            return null;
        }
        return result;
    }

    @Override
    public Area shift(int dx, int dy, int dz) {
        List<BlockVec> moved = new ArrayList<>(xs.length);
        for (int i = 0; i < xs.length; i++) {
            moved.add(new BlockVec(xs[i] + dx, minY, zs[i] + dz));
        }
        return new PolygonArea(moved, minY + dy, maxY + dy);
    }

    @Override
    public Area withVertical(int minY, int maxY) {
        // Unlike the constructor, a reversed range is rejected with null instead of being swapped.
        if (minY > maxY) {
            return null;
        }
        return new PolygonArea(points(), minY, maxY);
    }

    public int vertexCount() {
        return xs.length;
    }

    @Override
    public String toString() {
        return xs.length + " vertices, y " + minY + " - " + maxY;
    }
}
