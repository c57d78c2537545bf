/*
 * Checks that the world menu lists each world with its region count, one per slot from 10 on, and
 * opens that world's region list. The nether gets two regions, lava and keep, defined from the
 * same selection.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldMenuTest extends MenuTest {

    @Test
    void eachWorldShowsItsRegionCountAndOpensItsList() {
        aliceHome();
        run("tp Alice world_nether 0 64 0", "as Alice rg pos1 0 60 0", "as Alice rg pos2 5 65 5",
                "as Alice rg define lava", "as Alice rg define keep", "tp Alice world 0 64 0", "as Alice rg gui");
        click(38);
        assertInstanceOf(WorldMenu.class, menu());
        assertTrue(item(10).startsWith("world | Regions: 1"), item(10));
        assertTrue(item(11).startsWith("world_nether | Regions: 2"), item(11));
        assertTrue(item(12).startsWith("world_the_end | Regions: 0"), item(12));
        click(11);
        assertInstanceOf(RegionListMenu.class, menu());
        // keep comes before lava in the nether list, and slot 49 returns to the world menu.
        assertTrue(item(0).startsWith("keep") && item(1).startsWith("lava"), item(0));
        click(49);
        assertInstanceOf(WorldMenu.class, menu());
    }
}
