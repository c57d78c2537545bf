// Stand-in for WorldEdit's com.sk89q.worldedit.regions.CylinderRegion: an elliptic cylinder between two heights.
package net.lorletix.standin.plugins.worldedit;

public final class CylinderRegion implements Region {

    private final BlockVector2 center;
    private final BlockVector2 radius;
    private final int minY;
    private final int maxY;

    public CylinderRegion(BlockVector2 center, BlockVector2 radius, int minY, int maxY) {
        this.center = center;
        this.radius = radius;
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return new BlockVector3(center.x() - radius.x(), minY, center.z() - radius.z());
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return new BlockVector3(center.x() + radius.x(), maxY, center.z() + radius.z());
    }
}
