// Stand-in for Paper's org.bukkit.entity.ItemFrame (interface).
package org.bukkit.entity;

public interface ItemFrame extends Hanging {}
