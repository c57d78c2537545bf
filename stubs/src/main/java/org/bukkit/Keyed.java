// Stand-in for Paper's org.bukkit.Keyed (interface).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
