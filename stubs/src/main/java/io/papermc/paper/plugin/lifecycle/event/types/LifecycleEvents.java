// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    /** Runs when commands are (re)registered; the registrar takes the plugin's commands. */
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, ?> COMMANDS =
            new LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>, Object>() { };

    private LifecycleEvents() {
    }
}
