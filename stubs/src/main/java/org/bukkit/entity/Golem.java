// Stand-in for Paper's org.bukkit.entity.Golem (interface).
package org.bukkit.entity;

public interface Golem extends Creature {}
