// Stand-in for Paper's org.bukkit.entity.Hanging (interface).
package org.bukkit.entity;

public interface Hanging extends Entity {}
