// Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder (interface).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
