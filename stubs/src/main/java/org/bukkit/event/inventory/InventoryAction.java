// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction.
package org.bukkit.event.inventory;

/** What a click would do to the items. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_HALF,
    MOVE_TO_OTHER_INVENTORY
}
