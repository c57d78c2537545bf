// Stand-in for Paper's org.bukkit.event.block.BlockFormEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block forms by world conditions (snow, ice, ...). */
public class BlockFormEvent extends BlockGrowEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
