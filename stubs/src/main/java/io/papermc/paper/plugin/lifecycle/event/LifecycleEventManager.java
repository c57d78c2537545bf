// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/**
 * Unlike Paper, this stub has no handler-configuration overload.
 */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {

    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                         LifecycleEventHandler<? super E> eventHandler);
}
