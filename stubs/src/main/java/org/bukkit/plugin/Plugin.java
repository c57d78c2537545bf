// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin extends LifecycleEventOwner {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    boolean isEnabled();

    Logger getLogger();

    String getName();
}
