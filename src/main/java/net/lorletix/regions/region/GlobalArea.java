/*
 * Singleton area that contains every block coordinate and serves as the area of each world's
 * default region through Region.global. The private constructor leaves INSTANCE as the only
 * instance, and each reshaping call hands that same instance back, so the global area can never be
 * resized or moved.
 */
package net.lorletix.regions.region;

import java.util.List;

/**
 * The whole-world area behind every world's default region.
 */
public final class GlobalArea implements Area {

    public static final GlobalArea INSTANCE = new GlobalArea();

    private GlobalArea() {
    }

    @Override
    public RegionType type() {
        return RegionType.GLOBAL;
    }

    @Override
    public boolean contains(int x, int y, int z) {
        // Does not consult the reported min/max bounds, so coordinates outside them also count as
        // inside.
        return true;
    }

    @Override
    public int minX() {
        return -536870912;
    }

    @Override
    public int minY() {
        return -536870912;
    }

    @Override
    public int minZ() {
        return -536870912;
    }

    @Override
    public int maxX() {
        return 536870911;
    }

    @Override
    public int maxY() {
        return 536870911;
    }

    @Override
    public int maxZ() {
        return 536870911;
    }

    @Override
    public long volume() {
        // A fixed maximum, not a product of the bounds.
        return Long.MAX_VALUE;
    }

    @Override
    public List<BlockVec> points() {
        return List.of();
    }

    @Override
    public Area expand(Direction direction, int amount) {
        return this;
    }

    @Override
    public Area shift(int dx, int dy, int dz) {
        return this;
    }

    @Override
    public Area withVertical(int minY, int maxY) {
        return this;
    }

    @Override
    public String toString() {
        return "the whole world";
    }
}
