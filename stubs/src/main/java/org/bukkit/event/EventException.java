// Stand-in for Paper's org.bukkit.event.EventException.
package org.bukkit.event;

/** Wraps what a listener method threw. */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
