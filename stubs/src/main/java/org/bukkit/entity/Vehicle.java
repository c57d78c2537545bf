// Stand-in for Paper's org.bukkit.entity.Vehicle (interface).
package org.bukkit.entity;

public interface Vehicle extends Entity {}
