// Stand-in for Paper's org.bukkit.entity.BreezeWindCharge (interface).
package org.bukkit.entity;

public interface BreezeWindCharge extends AbstractWindCharge {}
