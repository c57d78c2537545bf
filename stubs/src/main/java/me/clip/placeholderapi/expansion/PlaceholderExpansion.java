// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/** A provider of the placeholders %identifier_params%. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of one placeholder, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion with PlaceholderAPI; false when the identifier is taken. */
    public boolean register() {
        return PlaceholderAPIPlugin.getInstance().register(this);
    }
}
