package net.lorletix.regions.region;

import org.bukkit.Location;

/** An immutable block position: three whole coordinates. */
public record BlockVec(int x, int y, int z) {

    /** The block a location lies in; coordinates are floored, so x -0.5 gives block -1. */
    public static BlockVec of(Location location) {
        return new BlockVec(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** A copy moved by the given delta. */
    public BlockVec add(int dx, int dy, int dz) {
        return new BlockVec(x + dx, y + dy, z + dz);
    }

    /**
     * Shown to players as the min and max placeholders, so it is the short form "x, y, z" rather
     * than the record's default.
     */
    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
