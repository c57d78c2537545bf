// Stand-in for Paper's org.bukkit.entity.Tameable (interface).
package org.bukkit.entity;

public interface Tameable extends Animals {}
