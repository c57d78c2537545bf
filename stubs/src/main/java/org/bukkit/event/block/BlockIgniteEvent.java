// Stand-in for Paper's org.bukkit.event.block.BlockIgniteEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block is set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final IgniteCause cause;
    /**
     * Paper's event exposes this through getIgnitingEntity, which this stub lacks; here only
     * getPlayer reads it.
     */
    private final Entity ignitingEntity;
    private final Block ignitingBlock;
    private boolean cancelled;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        this(theBlock, cause, ignitingEntity, null);
    }

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Block ignitingBlock) {
        this(theBlock, cause, null, ignitingBlock);
    }

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() {
        return cause;
    }

    public Block getIgnitingBlock() {
        return ignitingBlock;
    }

    /** The player who lit the block, or null. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
    }

    /**
     * Lists only five causes; Paper's enum also has ENDER_CRYSTAL, EXPLOSION and ARROW.
     */
    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL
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
