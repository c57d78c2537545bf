// Stand-in for Paper's org.bukkit.block.Sign (interface; Paper's extends TileState): the state of a sign block.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);
}
