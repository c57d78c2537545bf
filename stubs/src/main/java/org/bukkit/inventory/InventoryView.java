// Stand-in for Paper's org.bukkit.inventory.InventoryView (interface since 1.21): an open menu and the viewer's inventory.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
