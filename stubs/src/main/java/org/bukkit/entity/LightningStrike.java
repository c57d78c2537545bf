// Stand-in for Paper's org.bukkit.entity.LightningStrike (interface).
package org.bukkit.entity;

public interface LightningStrike extends Entity {}
