// Stand-in for Paper's org.bukkit.enchantments.Enchantment (abstract class).
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only LURE exists and only getKey works, unlike Bukkit's many registry-backed enchantments.
 */
public abstract class Enchantment implements Keyed {
    public static final Enchantment LURE = get("lure");

    protected Enchantment() {}

    private static Enchantment get(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            @Override public NamespacedKey getKey() { return k; }
        };
    }

    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }
}
