package net.lorletix.regions.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;

import org.bukkit.plugin.Plugin;

/**
 * Usage statistics through bStats, kept behind a facade so a failure inside the library can
 * never take the plugin down.
 */
public final class Metrics {

    /** The bStats service id for this plugin. */
    public static final int SERVICE_ID = 34306;

    private final Plugin plugin;
    private final int serviceId;
    private final boolean enabled;

    /** Simple charts, registered before the library starts. */
    private final Map<String, Supplier<String>> simpleCharts = new LinkedHashMap<>();

    /**
     * Volatile so running() can read it without taking the lock that start() and stop() hold. Null
     * means the library is not running.
     */
    private volatile org.bstats.bukkit.Metrics official;

    Metrics(Plugin plugin, int serviceId, boolean wantedByOurConfig) {
        this.plugin = plugin;
        this.serviceId = serviceId;
        this.enabled = shouldStart(wantedByOurConfig, serviceId);
    }

    /** The plugin's own metrics instance; disabled unless {@code config.yml} asks for it. */
    public static Metrics create(Plugin plugin, boolean wantedByOurConfig) {
        return new Metrics(plugin, SERVICE_ID, wantedByOurConfig);
    }

    /** A service id of zero (or less) means "not registered" - nothing is started under it. */
    static boolean shouldStart(boolean wantedByOurConfig, int serviceId) {
        // Both conditions must hold. For example, a config that asks for metrics with service id 0
        // still leaves the instance disabled.
        return wantedByOurConfig && serviceId > 0;
    }

    /** Registers a simple chart. */
    public Metrics chart(String id, Supplier<String> value) {
        simpleCharts.put(id, value);
        return this;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Whether the library actually started - false when disabled or when construction failed. */
    public boolean running() {
        return official != null;
    }

    /** Idempotent, and a no-op when disabled. */
    public synchronized void start() {
        // A second start() after a successful one does nothing, so charts registered after that
        // point are never handed to the library.
        if (!enabled || official != null) {
            return;
        }
        try {
            var library = new org.bstats.bukkit.Metrics(plugin, serviceId);
            for (Map.Entry<String, Supplier<String>> entry : simpleCharts.entrySet()) {
                Supplier<String> value = entry.getValue();
                // value::get adapts the Supplier to the chart's callback. The supplier is asked
                // each time the library collects, not once here.
                library.addCustomChart(new SimplePie(entry.getKey(), value::get));
            }
            // Published only after every chart is added, so a failure partway through leaves
            // running() false.
            official = library;
        } catch (RuntimeException | LinkageError failure) {
            // The library is fully optional: whatever it throws, the plugin carries on.
            plugin.getLogger().warning("bStats did not start (the plugin keeps running): " + failure);
        }
    }

    /** Shuts the library down. Safe to call twice. */
    public synchronized void stop() {
        var library = official;
        // Cleared before shutdown, so even a throwing shutdown leaves the instance stopped and a
        // later start() can build a fresh one.
        official = null;
        if (library == null) {
            return;
        }
        try {
            library.shutdown();
        } catch (RuntimeException ignored) {
            // See start(): metrics must never be able to break a reload or a shutdown.
        }
    }
}
