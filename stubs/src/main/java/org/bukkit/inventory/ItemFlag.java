// Stand-in for Paper's org.bukkit.inventory.ItemFlag (enum).
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS }
