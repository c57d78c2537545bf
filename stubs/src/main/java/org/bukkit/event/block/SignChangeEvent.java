// Stand-in for Paper's org.bukkit.event.block.SignChangeEvent.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player finishes editing one side of a sign; the runtime writes the lines after the handlers. */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Player player;
    private final List<Component> adventure$lines;
    private boolean cancelled;

    /**
     * Has no sign side, unlike Paper's event with getSide, and no lines() accessor for all four
     * lines.
     */
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines) {
        super(theBlock);
        this.player = thePlayer;
        this.adventure$lines = adventure$lines;
    }

    public Player getPlayer() {
        return player;
    }

    /** Line 0 to 3 as typed. */
    public Component line(int index) {
        return adventure$lines.get(index);
    }

    public void line(int index, Component line) {
        adventure$lines.set(index, line);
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
