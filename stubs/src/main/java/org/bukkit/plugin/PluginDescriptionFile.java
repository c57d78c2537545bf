// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Name, version and main class of a plugin, as its plugin.yml gives them. */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
