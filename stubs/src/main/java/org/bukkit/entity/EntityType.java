// Stand-in for Paper's org.bukkit.entity.EntityType (enum): the entity types ShadowRegions' code and tests name.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ITEM, ITEM_FRAME, PAINTING, LIGHTNING_BOLT, TNT, MINECART, ARROW, SPLASH_POTION, WIND_CHARGE,
    ZOMBIE, SKELETON, CREEPER, ENDERMAN, RAVAGER, PIG, HORSE, SNOW_GOLEM, ARMOR_STAND;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
