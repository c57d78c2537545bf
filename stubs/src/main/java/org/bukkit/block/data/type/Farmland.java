// Stand-in for Paper's org.bukkit.block.data.type.Farmland (interface).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Farmland extends BlockData {
    int getMoisture();
}
