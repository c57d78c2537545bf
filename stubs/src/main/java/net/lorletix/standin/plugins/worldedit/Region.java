// Stand-in for WorldEdit's com.sk89q.worldedit.regions.Region: a selected shape with its bounding box.
package net.lorletix.standin.plugins.worldedit;

public interface Region {

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();
}
