// Stand-in for Paper's org.bukkit.entity.WindCharge (interface).
package org.bukkit.entity;

public interface WindCharge extends AbstractWindCharge {}
