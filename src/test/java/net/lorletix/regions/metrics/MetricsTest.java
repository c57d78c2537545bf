/*
 * Checks when the plugin's bStats metrics run: running with working storage, stopped by a restart,
 * off when metrics.enabled is false, and never built when MySQL storage cannot connect.
 */
package net.lorletix.regions.metrics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import net.lorletix.regions.ServerTest;
import net.lorletix.regions.ShadowRegionsPlugin;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricsTest extends ServerTest {

    /** bStats refuses to run unrelocated unless told so; its own config keeps it from sending anything. */
    @Override
    protected void prepare() throws Exception {
        System.setProperty("bstats.relocatecheck", "false");
        write("plugins/bStats/config.yml", "enabled: false\nserverUuid: 1b4e28ba-2fa1-11d2-883f-0016d3cca427\n");
    }

    @AfterEach
    void relocateCheckBack() {
        // Clears the property after each test so later tests get bStats's own relocation check
        // again.
        System.clearProperty("bstats.relocatecheck");
    }

    /**
     * Reads the private metrics field of the current plugin instance by reflection, so each call
     * sees the object built after the latest restart.
     */
    private static Metrics metrics() throws Exception {
        Field field = ShadowRegionsPlugin.class.getDeclaredField("metrics");
        field.setAccessible(true);
        return (Metrics) field.get(Bukkit.getPluginManager().getPlugin("ShadowRegions"));
    }

    @Test
    void metricsRunOnlyWithWorkingStorageAndMetricsEnabled() throws Exception {
        Metrics metrics = metrics();
        assertTrue(metrics.running());
        restart();
        // The old instance reports stopped after the restart, while the new one runs.
        assertFalse(metrics.running());
        assertTrue(metrics().running());

        config("metrics.enabled", false);
        restart();
        assertFalse(metrics().running());

        int closed;
        // Binding port 0 picks a free port, and closing it leaves a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Points MySQL storage at that dead port; the 1s timeout keeps the failed connection
        // short.
        config("storage.type", "MYSQL", "storage.mysql.host", "localhost", "storage.mysql.port", closed,
                "storage.pool.connection-timeout", "1s");
        restart();
        // With storage failing, the field stays null, so no metrics object is created.
        assertNull(metrics());
    }
}
