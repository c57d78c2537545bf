// Stand-in for Paper's org.bukkit.event.server.ServiceEvent.
package org.bukkit.event.server;

public abstract class ServiceEvent extends ServerEvent {
}
