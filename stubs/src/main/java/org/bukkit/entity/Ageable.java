// Stand-in for Paper's org.bukkit.entity.Ageable (interface).
package org.bukkit.entity;

public interface Ageable extends Creature {}
