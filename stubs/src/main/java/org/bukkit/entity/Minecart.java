// Stand-in for Paper's org.bukkit.entity.Minecart (interface).
package org.bukkit.entity;

public interface Minecart extends Vehicle {}
