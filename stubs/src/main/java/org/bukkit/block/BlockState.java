// Stand-in for Paper's org.bukkit.block.BlockState (interface): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Material getType();
    BlockData getBlockData();
    Location getLocation();
}
