// Stand-in for Paper's org.bukkit.entity.ArmorStand (interface).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {}
