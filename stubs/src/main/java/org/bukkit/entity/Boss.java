// Stand-in for Paper's org.bukkit.entity.Boss (interface).
package org.bukkit.entity;

public interface Boss extends Entity {}
