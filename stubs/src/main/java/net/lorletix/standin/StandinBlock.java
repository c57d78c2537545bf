// Stand-in runtime (not Paper API): a block position of a StandinWorld; its data lives in the world's map (AIR when unset).
package net.lorletix.standin;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    @Override public void setType(Material type) { world.setData(x, y, z, StandinBlockData.of(type)); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    /**
     * applyPhysics is ignored here; in Paper, true also runs physics updates on the block and its
     * neighbours.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data.clone()); }
    @Override
    public Block getRelative(BlockFace face) {
        return switch (face) {
            case NORTH -> world.getBlockAt(x, y, z - 1);
            case SOUTH -> world.getBlockAt(x, y, z + 1);
            case WEST -> world.getBlockAt(x - 1, y, z);
            case EAST -> world.getBlockAt(x + 1, y, z);
            case UP -> world.getBlockAt(x, y + 1, z);
            case DOWN -> world.getBlockAt(x, y - 1, z);
            case SELF -> this;
        };
    }

    @Override
    public BlockState getState() {
        BlockData data = getBlockData();
        // Only materials named *_SIGN get a Sign state; chests and other tile blocks get a plain
        // state, unlike Paper.
        return data.getMaterial().name().endsWith("_SIGN") ? new StandinBlockState.SignState(this, data) : new StandinBlockState(this, data);
    }

    @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
