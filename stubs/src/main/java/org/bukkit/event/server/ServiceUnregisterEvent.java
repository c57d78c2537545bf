// Stand-in for Paper's org.bukkit.event.server.ServiceUnregisterEvent.
package org.bukkit.event.server;

import org.bukkit.event.HandlerList;

/** A service provider has been unregistered. */
public class ServiceUnregisterEvent extends ServiceEvent {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
