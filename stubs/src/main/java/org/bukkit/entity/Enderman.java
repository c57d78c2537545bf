// Stand-in for Paper's org.bukkit.entity.Enderman (interface).
package org.bukkit.entity;

public interface Enderman extends Monster {}
