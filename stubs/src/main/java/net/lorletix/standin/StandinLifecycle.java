// Stand-in for Paper's per-plugin lifecycle event manager (io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager):
// keeps the handlers a plugin registers and runs the COMMANDS ones once the plugin is enabled.
package net.lorletix.standin;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

final class StandinLifecycle implements LifecycleEventManager<Plugin> {

    private record Entry(LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<?> handler) {
    }

    private final List<Entry> handlers = new ArrayList<>();

    @Override
    public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                                                                          LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Entry(eventType, eventHandler));
    }

    /** Runs the COMMANDS handlers with a registrar that records the plugin's commands. */
    @SuppressWarnings("unchecked")
    void runCommands(Commands registrar, Plugin plugin) {
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        List<Entry> copy;
        synchronized (this) {
            copy = new ArrayList<>(handlers);
        }
        for (Entry entry : copy) {
            // Handlers of any other event type are kept but never run in this stub, whereas Paper
            // fires each registered type at its own point.
            if (entry.type() != LifecycleEvents.COMMANDS) {
                continue;
            }
            try {
                ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) entry.handler()).run(event);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Could not run the commands lifecycle handler of " + plugin.getName(), e);
            }
        }
    }
}
