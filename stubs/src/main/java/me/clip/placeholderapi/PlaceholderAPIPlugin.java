// Stand-in for PlaceholderAPI's plugin class me.clip.placeholderapi.PlaceholderAPIPlugin.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/** The "PlaceholderAPI" plugin: keeps the registered expansions by identifier. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin() {
        instance = this;
    }

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    /**
     * No ExpansionRegisterEvent is fired here, unlike PlaceholderAPI, where listeners can cancel a
     * registration.
     */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.putIfAbsent(id, expansion) != null) {
            return false;
        }
        getLogger().info("Successfully registered internal expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
