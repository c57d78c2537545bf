// Stand-in for Paper's org.bukkit.event.block.BlockExpEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

/** A block event that may drop experience. */
public class BlockExpEvent extends BlockEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();


    public BlockExpEvent(Block block) {
        super(block);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
