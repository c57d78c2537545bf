// Stand-in for Paper's org.bukkit.attribute.AttributeInstance (interface).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
