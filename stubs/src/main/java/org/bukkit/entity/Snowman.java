// Stand-in for Paper's org.bukkit.entity.Snowman (interface).
package org.bukkit.entity;

public interface Snowman extends Golem {}
