// Stand-in for Paper's org.bukkit.entity.Firework (interface).
package org.bukkit.entity;

public interface Firework extends Projectile {}
