// Stand-in for Paper's org.bukkit.Registry (interface): keyed lookup of the game's registries.
package org.bukkit;

import net.lorletix.standin.ConstantRegistry;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<PotionEffectType> EFFECT = new ConstantRegistry<>(PotionEffectType.class);

    T get(NamespacedKey key);
}
