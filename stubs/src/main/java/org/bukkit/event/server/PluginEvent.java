// Stand-in for Paper's org.bukkit.event.server.PluginEvent.
package org.bukkit.event.server;

public abstract class PluginEvent extends ServerEvent {
}
