// Stand-in for Paper's org.bukkit.entity.Painting (interface).
package org.bukkit.entity;

public interface Painting extends Hanging {}
