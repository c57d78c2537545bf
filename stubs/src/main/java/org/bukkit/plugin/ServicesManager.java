// Stand-in for Paper's org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    Collection<Class<?>> getKnownServices();
}
