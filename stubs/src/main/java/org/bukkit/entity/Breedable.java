// Stand-in for Paper's org.bukkit.entity.Breedable (interface).
package org.bukkit.entity;

public interface Breedable extends Ageable {}
