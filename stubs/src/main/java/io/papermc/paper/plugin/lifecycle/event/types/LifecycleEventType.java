// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/** A kind of lifecycle event; O is who may listen, E the event, C the handler configuration. */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {

}
