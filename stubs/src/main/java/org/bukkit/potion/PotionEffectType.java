// Stand-in for Paper's org.bukkit.potion.PotionEffectType (abstract class): the effects ShadowRegions' code and tests
// name, keyed minecraft:<name>.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = get("speed");
    public static final PotionEffectType SLOWNESS = get("slowness");
    public static final PotionEffectType HASTE = get("haste");
    public static final PotionEffectType MINING_FATIGUE = get("mining_fatigue");
    public static final PotionEffectType STRENGTH = get("strength");
    public static final PotionEffectType INSTANT_HEALTH = get("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = get("instant_damage");
    public static final PotionEffectType JUMP_BOOST = get("jump_boost");
    public static final PotionEffectType NAUSEA = get("nausea");
    public static final PotionEffectType REGENERATION = get("regeneration");
    public static final PotionEffectType RESISTANCE = get("resistance");
    public static final PotionEffectType INVISIBILITY = get("invisibility");
    public static final PotionEffectType NIGHT_VISION = get("night_vision");

    protected PotionEffectType() {}

    /**
     * Each constant is a fresh anonymous instance that holds only its key, whereas Paper looks its
     * constants up in the server's effect registry.
     */
    private static PotionEffectType get(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new PotionEffectType() {
            @Override public NamespacedKey getKey() { return k; }
        };
    }

    @Override public String toString() { return "PotionEffectType[" + getKey() + "]"; }
}
