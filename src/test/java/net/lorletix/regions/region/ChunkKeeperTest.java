/*
 * Checks that denying chunk-unload pins a region's chunks with plugin tickets on the next tick and
 * that regions covering more chunks than the configured cap of two get none.
 */
package net.lorletix.regions.region;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.lorletix.regions.ServerTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class ChunkKeeperTest extends ServerTest {

    @Override
    protected void prepare() throws Exception {
        config("chunk-unload.max-chunks-per-region", 2);
    }

    private Set<Long> tickets() {
        return server.server().world("world").pluginTickets(Bukkit.getPluginManager().getPlugin("ShadowRegions"));
    }

    @Test
    void settingTheFlagPinsTheChunksAtOnceAndOversizedRegionsAreSkipped() {
        aliceHome();
        // big spans x 0 to 40, chunks 0 to 2, and z 20 to 30, chunk 1 only, which makes three
        // chunks, over the cap of two.
        run("as Alice rg pos1 0 60 20", "as Alice rg pos2 40 70 30", "as Alice rg define big",
                "rg flag home chunk-unload deny", "rg flag big chunk-unload deny", "tick");
        // Only one ticket, key 0, is held, which the test expects for home's single chunk.
        assertEquals(Set.of(0L), tickets());
        // Allowing the flag again releases the ticket within two ticks.
        run("rg flag home chunk-unload allow", "tick 2");
        assertEquals(Set.of(), tickets());
    }
}
