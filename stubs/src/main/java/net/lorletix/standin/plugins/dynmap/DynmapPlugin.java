// Stand-in for the dynmap plugin (org.dynmap.bukkit.DynmapPlugin): registered as "dynmap", it offers the marker API
// that integration/DynmapBridge reaches by reflection; marker sets and area markers are kept in memory.
package net.lorletix.standin.plugins.dynmap;

import org.bukkit.plugin.java.JavaPlugin;

public final class DynmapPlugin extends JavaPlugin {

    private final MarkerAPI markers = new MarkerAPI();

    public MarkerAPI getMarkerAPI() {
        return isEnabled() ? markers : null;
    }
}
