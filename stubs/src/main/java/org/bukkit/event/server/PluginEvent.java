// Stand-in for Paper's org.bukkit.event.server.PluginEvent.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public abstract class PluginEvent extends ServerEvent {

    private final Plugin plugin;

    protected PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The plugin that was enabled or disabled. */
    public Plugin getPlugin() {
        return plugin;
    }
}
