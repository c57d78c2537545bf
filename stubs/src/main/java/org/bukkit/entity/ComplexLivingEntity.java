// Stand-in for Paper's org.bukkit.entity.ComplexLivingEntity (interface).
package org.bukkit.entity;

public interface ComplexLivingEntity extends LivingEntity {}
