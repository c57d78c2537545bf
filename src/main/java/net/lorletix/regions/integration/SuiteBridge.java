package net.lorletix.regions.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorletix.regions.RegionsCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;

/**
 * Cross-plugin wiring for the Shadow suite hub and other soft dependencies.
 *
 * <p>Optional services are re-detected whenever plugins or services are
 * enabled, disabled, registered or unregistered.
 */
public final class SuiteBridge implements Listener {

    private final RegionsCore core;
    private boolean announced;

    public SuiteBridge(RegionsCore core) {
        this.core = core;
    }

    /** Re-detects services and (best effort) announces to the hub. */
    public void refresh() {
        core.groups().detect();
        core.economy().detect();
        announceToHub();
    }

    /**
     * Announces this plugin to ShadowEssentials' suite registry via reflection
     * so a missing hub never becomes a compile-time dependency.
     */
    private void announceToHub() {
        // The announcement is sent at most once per bridge. Failed attempts are retried on the
        // next refresh.
        if (announced) {
            return;
        }
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        // The hub must be enabled, not just loaded, before its registry is reached.
        if (hub == null || !hub.isEnabled()) {
            return;
        }
        try {
            // The hub is reached only through reflection. Any missing method or class throws and
            // is swallowed below.
            Object essentialsCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = essentialsCore.getClass().getMethod("suite").invoke(essentialsCore);
            Class<?> infoClass = Class.forName("net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo");
            Method builderMethod = infoClass.getMethod("builder", String.class);
            Object builder = builderMethod.invoke(null, "shadowregions");
            builder = builder.getClass().getMethod("displayName", String.class).invoke(builder, "ShadowRegions");
            builder = builder.getClass().getMethod("version", String.class).invoke(builder, core.version());
            builder = builder.getClass().getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builder.getClass().getMethod("build").invoke(builder);
            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);
            // This is set only after the announce call returns, so a failure leaves the
            // announcement pending.
            this.announced = true;
            core.plugin().getLogger().info("Announced to the Shadow suite hub.");
        } catch (Throwable ignored) {
            // Hub API missing or different; the announcement is best effort.
        }
    }

    /** Snapshot of which known Shadow* plugins are installed. */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String name : SHADOW_PLUGINS) {
            // The plugin leaves itself out of the snapshot.
            if (name.equals("ShadowRegions")) {
                continue;
            }
            map.put(name, Bukkit.getPluginManager().getPlugin(name) != null);
        }
        // Plus any other installed Shadow* plugin not in the list above.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String name = plugin.getName();
            if (name.startsWith("Shadow") && !name.equals("ShadowRegions")) {
                // putIfAbsent keeps the listed entries unchanged. Unlisted Shadow* plugins are
                // present by definition, so they are true.
                map.putIfAbsent(name, true);
            }
        }
        return map;
    }

    /** Names of the Shadow suite plugins ShadowRegions might coexist with. */
    private static final String[] SHADOW_PLUGINS = {
        "ShadowEssentials",
        "ShadowEconomy",
        "ShadowPermissions",
        "ShadowRegions",
        "ShadowCrazyChest",
        "ShadowSkyBlock",
        "ShadowControl",
        "ShadowCommand",
        "ShadowBattlePass",
        "ShadowGames"
    };

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Registering a service can only change which economy is found, so groups are not
        // re-detected here.
        core.economy().detect();
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        core.economy().detect();
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // A newly enabled plugin may be the hub itself or a group/economy provider.
        refresh();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // A disabled hub loses its registry, so a hub that comes back is announced again.
        if ("ShadowEssentials".equals(event.getPlugin().getName())) {
            announced = false;
        }
        core.groups().detect();
        core.economy().detect();
    }
}
