// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEvent.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
