// Stand-in for Paper's org.bukkit.entity.Wither (interface).
package org.bukkit.entity;

public interface Wither extends Monster, Boss {}
