// Stand-in for Paper's org.bukkit.block.data.BlockData (interface): a material with its block state properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** "minecraft:name[prop=value,...]", the form Bukkit.createBlockData parses. */
    String getAsString();
    BlockData clone();
}
