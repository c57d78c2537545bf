// Stand-in for WorldEdit's com.sk89q.worldedit.regions.Polygonal2DRegion: a polygon of columns between two heights.
package net.lorletix.standin.plugins.worldedit;

import java.util.List;

public final class Polygonal2DRegion implements Region {

    private final List<BlockVector2> points;
    private final int minY;
    private final int maxY;

    public Polygonal2DRegion(List<BlockVector2> points, int minY, int maxY) {
        this.points = List.copyOf(points);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    public List<BlockVector2> getPoints() {
        return points;
    }

    public int getMinimumY() {
        return minY;
    }

    public int getMaximumY() {
        return maxY;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return new BlockVector3(points.stream().mapToInt(BlockVector2::x).min().orElse(0), minY,
                points.stream().mapToInt(BlockVector2::z).min().orElse(0));
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return new BlockVector3(points.stream().mapToInt(BlockVector2::x).max().orElse(0), maxY,
                points.stream().mapToInt(BlockVector2::z).max().orElse(0));
    }
}
