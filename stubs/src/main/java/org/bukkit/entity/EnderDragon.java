// Stand-in for Paper's org.bukkit.entity.EnderDragon (interface).
package org.bukkit.entity;

public interface EnderDragon extends ComplexLivingEntity, Boss, Mob {}
