// Stand-in for WorldEdit's com.sk89q.worldedit.math.BlockVector3: a block position.
package net.lorletix.standin.plugins.worldedit;

public record BlockVector3(int x, int y, int z) {
}
