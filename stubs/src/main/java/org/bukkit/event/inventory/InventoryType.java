// Stand-in for Paper's org.bukkit.event.inventory.InventoryType.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    /** The kind of slot a click lands in. */
    public enum SlotType {
        CONTAINER,
        OUTSIDE
    }
}
