// Stand-in for Paper's org.bukkit.entity.Mob (interface).
package org.bukkit.entity;

public interface Mob extends LivingEntity {}
