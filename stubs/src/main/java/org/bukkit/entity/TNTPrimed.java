// Stand-in for Paper's org.bukkit.entity.TNTPrimed (interface).
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
    Entity getSource();
}
