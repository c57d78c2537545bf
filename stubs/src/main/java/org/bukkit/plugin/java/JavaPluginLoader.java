// Stand-in for Paper's org.bukkit.plugin.java.JavaPluginLoader.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates a plugin's main class from its class loader and switches it on and off. */
public final class JavaPluginLoader {

    /** Loads the main class through the given loader and sets the instance up. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader, File dataFolder,
                                 Logger logger, LifecycleEventManager<Plugin> lifecycle) throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        initialize(plugin, description, loader, dataFolder, logger, lifecycle);
        return plugin;
    }

    /** Sets up a plugin instance made elsewhere (the host's built-in plugins). */
    public void initialize(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, File dataFolder,
                           Logger logger, LifecycleEventManager<Plugin> lifecycle) {
        plugin.init(description, dataFolder, loader, logger, lifecycle);
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
