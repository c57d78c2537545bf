package net.lorletix.regions.integration;

import net.lorletix.regions.RegionsCore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Registers the PlaceholderAPI expansion if that plugin is present.
 *
 * Everything PlaceholderAPI-specific lives in {@link PlaceholderBridge}, which is
 * only used once the presence check below has passed.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /**
     * @return a short status word: {@code active}, {@code absent} or {@code error}.
     */
    public static String install(RegionsCore core) {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            return "absent";
        }
        // PlaceholderBridge is touched only after the presence check, so its PlaceholderAPI
        // superclass is never loaded when that plugin is absent. Throwable also covers linkage
        // errors.
        try {
            return PlaceholderBridge.register(core);
        } catch (Throwable e) {
            core.logger().warning("Could not register the PlaceholderAPI expansion: " + e);
            return "error";
        }
    }
}
