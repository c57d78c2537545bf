// Stand-in for Paper's org.bukkit.event.player.PlayerBucketFillEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player fills a bucket. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    /**
     * Takes only the player and block; Paper's constructors also take the clicked face, bucket
     * material and item.
     */
    public PlayerBucketFillEvent(Player who, Block block) {
        super(who, block);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
