/*
 * Checks that a region defined before a restart is saved to its world file and loaded again.
 */
package net.lorletix.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void regionDefinedBeforeAStopIsLoadedByTheNextStart() throws Exception {
        aliceHome();
        assertSaid(run("as Alice rg info home"), "Owners: Alice");
        restart();
        assertTrue(read("plugins/ShadowRegions/data/regions/world.yml").contains("home:"));
        // Inclusive bounds 0..10, 60..70 and 0..10 give 11 cubed, 1331 blocks.
        assertEquals(1331, region("world", "home").area().volume());
    }
}
