// Stand-in for WorldEdit's com.sk89q.worldedit.regions.EllipsoidRegion: an ellipsoid (a sphere when the radii agree).
package net.lorletix.standin.plugins.worldedit;

public final class EllipsoidRegion implements Region {

    private final BlockVector3 center;
    private final BlockVector3 radius;

    public EllipsoidRegion(BlockVector3 center, BlockVector3 radius) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    public BlockVector3 getMinimumPoint() {
        return new BlockVector3(center.x() - radius.x(), center.y() - radius.y(), center.z() - radius.z());
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return new BlockVector3(center.x() + radius.x(), center.y() + radius.y(), center.z() + radius.z());
    }
}
