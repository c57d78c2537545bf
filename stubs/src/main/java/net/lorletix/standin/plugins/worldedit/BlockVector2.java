// Stand-in for WorldEdit's com.sk89q.worldedit.math.BlockVector2: a column position.
package net.lorletix.standin.plugins.worldedit;

public record BlockVector2(int x, int z) {
}
