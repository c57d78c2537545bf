/*
 * Checks two repeating timers started with the plugin. One keeps the chunks of regions whose
 * chunk-unload flag is deny loaded until the server stops. The other redraws region previews for
 * the players watching them.
 */
package net.lorletix.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.lorletix.standin.StandinPlayer;
import net.lorletix.standin.StandinWorld;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The global timers of ShadowRegionsPlugin.startTasks (the flush, lease, conditions and effects timers are tested with their jobs). */
class BackgroundTasksTest extends ServerTest {

    @Test
    void theChunkTimerPinsTheChunksOfDenyRegionsUntilTheStop() throws Exception {
        // From x 0 to 40 the box touches three 16-block chunks along x and one along z.
        write("plugins/ShadowRegions/data/regions/world.yml", """
            regions:
              vault:
                min: {x: 0, y: 0, z: 0}
                max: {x: 40, y: 10, z: 10}
                flags: {chunk-unload: deny}
            """);
        restart();
        StandinWorld world = server.server().world("world");
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ShadowRegions");
        // Nothing is pinned before the twentieth tick, when the chunk timer first runs.
        run("tick 19");
        assertEquals(Set.of(), world.pluginTickets(plugin));
        run("tick");
        assertEquals(Set.of(0L, 1L, 2L), world.pluginTickets(plugin));
        // Right after a restart, before any tick, the set is empty, so the stop released the
        // tickets.
        restart();
        assertEquals(Set.of(), world.pluginTickets(plugin));
    }

    @Test
    void thePreviewTimerRedrawsForWatchersAndReloadKeepsOneTimer() {
        aliceHome();
        run("as Alice rg show home");
        StandinPlayer alice = server.server().player("Alice");
        int before = alice.particleCount();
        run("tick 10");
        int drawn = alice.particleCount() - before;
        assertTrue(drawn > 0);
        // One more batch per ten ticks after the reload means the timer was replaced, not doubled.
        run("rg reload", "tick 10");
        assertEquals(before + 2 * drawn, alice.particleCount());
        run("as Alice rg show", "tick 10");
        assertEquals(before + 2 * drawn, alice.particleCount());
    }
}
