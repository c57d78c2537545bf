// Stand-in for Paper's org.bukkit.entity.ThrownPotion (interface).
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {}
