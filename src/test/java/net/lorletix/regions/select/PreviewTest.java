/*
 * With preview.radius at 16, completing a selection shows its outline once as particles, and later
 * ticks add none. A player teleported to 300 64 300, far beyond the radius, gets no particles when
 * the selection changes.
 */
package net.lorletix.regions.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.ServerTest;
import net.lorletix.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

class PreviewTest extends ServerTest {

    @Override
    protected void prepare() throws Exception {
        config("preview.radius", 16);
    }

    @Test
    void aSelectionFlashesOnceAndOnlyNearThePlayer() {
        run("join Alice", "op Alice", "as Alice rg pos1 -10 60 -10");
        StandinPlayer alice = online("Alice");
        run("as Alice rg pos2 10 70 10");
        int flashed = alice.particleCount();
        assertTrue(flashed > 0);
        run("tick 20");
        assertEquals(flashed, alice.particleCount());
        run("tp Alice world 300 64 300", "as Alice rg pos1 -10 60 -10");
        assertEquals(flashed, alice.particleCount());
    }
}
