// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final BlockState replacedBlockState;
    private final Player player;
    private boolean cancelled;

    /**
     * Takes only three of Paper's arguments, so there is no block placed against, item in hand,
     * hand or canBuild flag.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Player thePlayer) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.player = thePlayer;
    }

    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
