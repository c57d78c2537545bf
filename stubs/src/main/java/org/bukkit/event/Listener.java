// Stand-in for Paper's org.bukkit.event.Listener.
package org.bukkit.event;

/** Marker for classes holding {@link EventHandler} methods. */
public interface Listener {
}
