// Stand-in for Paper's org.bukkit.entity.Creeper (interface).
package org.bukkit.entity;

public interface Creeper extends Monster {}
