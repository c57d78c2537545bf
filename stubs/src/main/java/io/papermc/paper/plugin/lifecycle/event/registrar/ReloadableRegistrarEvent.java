// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/**
 * Lacks Paper's cause() method.
 */
public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
