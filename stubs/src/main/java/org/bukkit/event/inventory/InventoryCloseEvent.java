// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** A player's inventory view closes. */
public class InventoryCloseEvent extends InventoryEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    /**
     * Bukkit's getPlayer is absent; only the view is kept.
     */
    public InventoryCloseEvent(InventoryView transaction) {
        super(transaction);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
