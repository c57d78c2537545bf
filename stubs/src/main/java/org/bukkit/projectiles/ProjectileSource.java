// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource (interface).
package org.bukkit.projectiles;

public interface ProjectileSource {}
