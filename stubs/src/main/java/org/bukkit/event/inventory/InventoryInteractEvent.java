// Stand-in for Paper's org.bukkit.event.inventory.InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acts in an inventory view; cancelled means the action is denied. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private Result result;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
        this.result = Result.DEFAULT;
    }

    @Override
    public boolean isCancelled() {
        return result == Result.DENY;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        result = toCancel ? Result.DENY : Result.ALLOW;
    }
}
