// Stand-in for Paper's org.bukkit.event.server.PluginEnableEvent.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/** A plugin has been enabled. */
public class PluginEnableEvent extends PluginEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    public PluginEnableEvent(Plugin plugin) {
        super(plugin);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
