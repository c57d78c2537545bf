package net.lorletix.regions.region;

import java.util.List;

/** An axis-aligned box with inclusive bounds on every axis. */
public final class CuboidArea implements Area {

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    public CuboidArea(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // A reversed pair on any axis is swapped rather than rejected, so importers can pass raw
        // corners.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** Builds the box spanned by any two opposite corners. */
    public static CuboidArea of(BlockVec a, BlockVec b) {
        return new CuboidArea(a.x(), a.y(), a.z(), b.x(), b.y(), b.z());
    }

    @Override
    public RegionType type() {
        return RegionType.CUBOID;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    @Override public int minX() { return minX; }
    @Override public int minY() { return minY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxX() { return maxX; }
    @Override public int maxY() { return maxY; }
    @Override public int maxZ() { return maxZ; }

    @Override
    public long volume() {
        // Each side is widened to long before multiplying, so a huge box cannot overflow int.
        return ((long) maxX - minX + 1) * ((long) maxY - minY + 1) * ((long) maxZ - minZ + 1);
    }

    @Override
    public List<BlockVec> points() {
        return List.of(min(), max());
    }

    @Override
    public Area expand(Direction dir, int amount) {
        int loX = minX;
        int loY = minY;
        int loZ = minZ;
        int hiX = maxX;
        int hiY = maxY;
        int hiZ = maxZ;
        // Only the face on that side moves. North is -z and west is -x, so those faces are the
        // min bounds.
        switch (dir) {
            case NORTH -> loZ -= amount;
            case SOUTH -> hiZ += amount;
            case WEST -> loX -= amount;
            case EAST -> hiX += amount;
            case UP -> hiY += amount;
            case DOWN -> loY -= amount;
        }
        // Checked here because the constructor would silently swap a face pulled past its
        // opposite.
        if (loX > hiX || loY > hiY || loZ > hiZ) {
            return null;
        }
        return new CuboidArea(loX, loY, loZ, hiX, hiY, hiZ);
    }

    @Override
    public Area shift(int dx, int dy, int dz) {
        return new CuboidArea(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    @Override
    public Area withVertical(int newMinY, int newMaxY) {
        // A reversed range answers null instead of being swapped as the constructor would.
        if (newMinY > newMaxY) {
            return null;
        }
        return new CuboidArea(minX, newMinY, minZ, maxX, newMaxY, maxZ);
    }

    @Override
    public String toString() {
        return "cuboid (" + min() + ") - (" + max() + ")";
    }
}
