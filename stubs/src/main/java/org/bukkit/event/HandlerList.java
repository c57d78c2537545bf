// Stand-in for Paper's org.bukkit.event.HandlerList.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, called in priority order. */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Bukkit throws IllegalStateException when the same listener is registered twice, but this
     * stub accepts the duplicate and keeps both entries.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(listener -> listener.getPlugin() == plugin)) {
            baked = null;
        }
    }

    /** The listeners sorted by priority, LOWEST first; registration order within a priority. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> sorted = new ArrayList<>(listeners);
            sorted.sort(Comparator.comparingInt(listener -> listener.getPriority().getSlot()));
            baked = sorted.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(plugin);
            }
        }
    }
}
