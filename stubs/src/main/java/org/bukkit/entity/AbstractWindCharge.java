// Stand-in for Paper's org.bukkit.entity.AbstractWindCharge (interface).
package org.bukkit.entity;

public interface AbstractWindCharge extends Fireball {}
