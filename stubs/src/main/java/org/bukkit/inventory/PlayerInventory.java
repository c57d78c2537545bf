// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (interface).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    @Override HumanEntity getHolder();
}
