// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

/** Base of every event; subclasses with their own listeners declare a static getHandlerList(). */
public abstract class Event {

    public abstract HandlerList getHandlers();

    /** Whether the default action of an event takes place. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
