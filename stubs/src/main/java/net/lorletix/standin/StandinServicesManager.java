// Stand-in for Paper's services manager (org.bukkit.plugin.SimpleServicesManager): providers per service class,
// highest priority first; registering and unregistering fire ServiceRegisterEvent / ServiceUnregisterEvent.
package net.lorletix.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps each service's providers in a list that is re-sorted after every registration, so
 * getRegistration and load return the list's first entry.
 */
public final class StandinServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(provider, priority, plugin);
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, key -> new ArrayList<>());
            list.add(registered);
            Collections.sort(list);
        }
        // Fires the event without the registration, unlike Bukkit, whose ServiceRegisterEvent
        // carries the registered provider.
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent());
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        removeIf(registered -> registered.getPlugin() == plugin);
    }

    private void removeIf(java.util.function.Predicate<RegisteredServiceProvider<?>> test) {
        List<RegisteredServiceProvider<?>> removed = new ArrayList<>();
        synchronized (providers) {
            for (List<RegisteredServiceProvider<?>> list : providers.values()) {
                list.stream().filter(test).forEach(removed::add);
                list.removeIf(test);
            }
            providers.values().removeIf(List::isEmpty);
        }
        for (RegisteredServiceProvider<?> registered : removed) {
            Bukkit.getPluginManager().callEvent(new ServiceUnregisterEvent());
        }
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registered = getRegistration(service);
        return registered == null ? null : registered.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.get(service);
            return list == null ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }

    @Override
    public Collection<Class<?>> getKnownServices() {
        synchronized (providers) {
            return new ArrayList<>(providers.keySet());
        }
    }
}
