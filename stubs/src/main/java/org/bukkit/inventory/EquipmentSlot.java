// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot (enum).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
