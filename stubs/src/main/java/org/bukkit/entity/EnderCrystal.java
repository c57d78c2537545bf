// Stand-in for Paper's org.bukkit.entity.EnderCrystal (interface).
package org.bukkit.entity;

public interface EnderCrystal extends Entity {}
