// Stand-in for Paper's org.bukkit.entity.LivingEntity (interface).
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares only a subset of Paper's LivingEntity methods.
 */
public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    boolean isCollidable();
    void setCollidable(boolean collidable);
    boolean isGliding();
    void setGliding(boolean gliding);
}
