// Stand-in for Paper's org.bukkit.attribute.Attribute (an interface since 1.21.3).
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = getAttribute("max_health");

    /**
     * Paper looks this up in the attribute registry; here it is a bare object that only holds its
     * key.
     */
    private static Attribute getAttribute(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Attribute() {
            @Override public NamespacedKey getKey() { return k; }
            @Override public String toString() { return k.toString(); }
        };
    }
}
