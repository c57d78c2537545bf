// Stand-in for Paper's org.bukkit.attribute.Attributable (interface).
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
