// Stand-in for Paper's org.bukkit.entity.Explosive (interface).
package org.bukkit.entity;

public interface Explosive extends Entity {}
