/*
 * Fixed set of categories that group flags, each with a display name, a short description and an
 * icon material. lower and parse match on the constant name, not the display name. parse compares
 * trimmed input case-insensitively, so " Mobs " gives MOBS, while "Mobs and explosions" gives
 * null.
 */
package net.lorletix.regions.flag;

import java.util.Locale;

import org.bukkit.Material;

/**
 * The grouping of flags, each with a display name, description and icon.
 */
public enum FlagCategory {
    PROTECTION("Protection", "Breaking, placing, interacting, containers", Material.IRON_DOOR),
    COMBAT("Combat", "PvP, damage, mobs that hurt, inventory on death", Material.DIAMOND_SWORD),
    MOBS("Mobs and explosions", "Spawning, griefing, creepers, TNT", Material.CREEPER_HEAD),
    ENVIRONMENT("Environment", "Fire, liquids, growth, ice, snow", Material.OAK_SAPLING),
    MOVEMENT("Movement", "Entry, exit, flight, teleports", Material.FEATHER),
    PLAYER("Player", "Game mode, healing, food, effects, sounds", Material.PLAYER_HEAD),
    CHAT("Chat and commands", "Blocked or allowed commands, chat, prefix", Material.WRITABLE_BOOK),
    MESSAGES("Messages", "Greeting, farewell, notifications, automatic commands", Material.OAK_SIGN),
    WORLD("World and items", "Time, weather, blocked blocks, portals, sale", Material.CLOCK);

    private final String displayName;
    private final String description;
    private final Material icon;

    FlagCategory(String displayName, String description, Material icon) {
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public Material icon() {
        return icon;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or unmatched input returns null rather than throwing, so callers must check the result.
     */
    public static FlagCategory parse(String raw) {
        if (raw == null) return null;
        for (FlagCategory c : values()) {
            if (c.lower().equalsIgnoreCase(raw.trim())) return c;
        }
        return null;
    }
}
