// Stand-in for Paper's org.bukkit.entity.WitherSkull (interface).
package org.bukkit.entity;

public interface WitherSkull extends Fireball {}
