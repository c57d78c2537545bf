// Stand-in for Paper's org.bukkit.entity.Animals (interface).
package org.bukkit.entity;

public interface Animals extends Breedable {}
