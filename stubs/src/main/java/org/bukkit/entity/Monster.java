// Stand-in for Paper's org.bukkit.entity.Monster (interface).
package org.bukkit.entity;

public interface Monster extends Creature {}
