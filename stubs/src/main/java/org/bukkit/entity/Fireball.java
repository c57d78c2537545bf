// Stand-in for Paper's org.bukkit.entity.Fireball (interface).
package org.bukkit.entity;

public interface Fireball extends Projectile, Explosive {}
