// Stand-in for Paper's org.bukkit.potion.PotionEffectType (abstract class): the game's effects, keyed minecraft:<name>.
package org.bukkit.potion;

import java.util.Locale;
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
    public static final PotionEffectType FIRE_RESISTANCE = get("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = get("water_breathing");
    public static final PotionEffectType INVISIBILITY = get("invisibility");
    public static final PotionEffectType BLINDNESS = get("blindness");
    public static final PotionEffectType NIGHT_VISION = get("night_vision");
    public static final PotionEffectType HUNGER = get("hunger");
    public static final PotionEffectType WEAKNESS = get("weakness");
    public static final PotionEffectType POISON = get("poison");
    public static final PotionEffectType WITHER = get("wither");
    public static final PotionEffectType HEALTH_BOOST = get("health_boost");
    public static final PotionEffectType ABSORPTION = get("absorption");
    public static final PotionEffectType SATURATION = get("saturation");
    public static final PotionEffectType GLOWING = get("glowing");
    public static final PotionEffectType LEVITATION = get("levitation");
    public static final PotionEffectType LUCK = get("luck");
    public static final PotionEffectType UNLUCK = get("unluck");
    public static final PotionEffectType SLOW_FALLING = get("slow_falling");
    public static final PotionEffectType CONDUIT_POWER = get("conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = get("dolphins_grace");
    public static final PotionEffectType BAD_OMEN = get("bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = get("hero_of_the_village");
    public static final PotionEffectType DARKNESS = get("darkness");
    public static final PotionEffectType TRIAL_OMEN = get("trial_omen");
    public static final PotionEffectType RAID_OMEN = get("raid_omen");
    public static final PotionEffectType WIND_CHARGED = get("wind_charged");
    public static final PotionEffectType WEAVING = get("weaving");
    public static final PotionEffectType OOZING = get("oozing");
    public static final PotionEffectType INFESTED = get("infested");

    protected PotionEffectType() {}

    private static PotionEffectType get(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new PotionEffectType() {
            @Override public NamespacedKey getKey() { return k; }
        };
    }

    @Override public String toString() { return "PotionEffectType[" + getKey() + "]"; }
}
