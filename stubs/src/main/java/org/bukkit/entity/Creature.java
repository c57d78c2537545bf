// Stand-in for Paper's org.bukkit.entity.Creature (interface).
package org.bukkit.entity;

public interface Creature extends Mob {}
