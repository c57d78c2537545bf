/*
 * Exercises the region menu's own buttons: priority steps, parent and rename prompts answered in
 * chat, redefining from the selection behind a confirm menu, the outline toggle and teleport. It
 * also checks that the global region leaves its area-related slots empty while its submenu buttons
 * open the expected menus. The last test checks that a viewer without management rights changes
 * nothing.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.core.gui.ConfirmMenu;

import org.junit.jupiter.api.Test;

class RegionMenuTest extends MenuTest {

    @Test
    void priorityParentAndRenameButtonsChangeTheRegion() {
        aliceHome();
        run("as Alice rg pos1 -20 50 -20", "as Alice rg pos2 30 80 30", "as Alice rg define town", "as Alice rg gui home");
        assertSaid(click(24), "Priority of home set to 1.");
        // The left-click on 24 raised the priority from 0 to 1. A shift-click on 20 lowers it by
        // 10, giving 1 - 10 = -9.
        click(20, "shift");
        assertEquals(-9, region("world", "home").priority());
        click(30);
        assertSaid(chat("town"), "home now inherits from town.");
        assertEquals("town", region("world", "home").parentId());
        assertInstanceOf(RegionMenu.class, menu());
        assertSaid(click(30, "right"), "home has no parent any more.");
        assertNull(region("world", "home").parentId());
        click(40);
        assertSaid(chat("house"), "Region home renamed to house.");
        assertNotNull(region("world", "house"));
    }

    @Test
    void redefineFromTheSelectionAfterConfirmingShowAndTeleport() {
        aliceHome();
        run("as Alice rg pos2 20 70 20", "as Alice rg gui home");
        click(42);
        assertInstanceOf(ConfirmMenu.class, menu());
        // The other selection corner left by aliceHome() sits at 0 60 0, so with 20 70 20 the area
        // spans 21 x 11 x 21 blocks, 4,851 in volume.
        assertSaid(click(11), "Region home now covers 21 x 11 x 21.");
        assertEquals(21 * 11 * 21, region("world", "home").area().volume());
        assertInstanceOf(RegionMenu.class, menu());
        assertTrue(item(10).contains("Size: 21 x 11 x 21"), item(10));
        assertSaid(click(38), "Showing the outline of home.");
        assertEquals("Hide the outline", item(38));
        assertSaid(click(38), "Outline hidden.");
        run("as Alice rg sel clear");
        assertSaid(click(42), "You have no selection.");
        click(33);
        assertSaid(run("tick 3"), "Teleported to home.");
    }

    @Test
    void submenusOpenAndTheGlobalRegionHasNoAreaButtons() {
        run("join Alice", "op Alice", "as Alice rg define -g", "as Alice rg gui __global__");
        // The global region has no area, so none of these slots is filled; on a normal region, 33,
        // 38 and 42 hold teleport, outline and redefine.
        for (int slot : new int[] {29, 33, 38, 42, 53}) {
            assertEquals("", item(slot));
        }
        int[] buttons = {12, 14, 16, 31, 32, 34};
        Class<?>[] menus = {FlagCategoryMenu.class, MembersMenu.class, MembersMenu.class, ConditionMenu.class,
                PresetMenu.class, MarketMenu.class};
        // The menu is reopened after each click so that every button is tried from the region
        // menu.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertInstanceOf(menus[i], menu());
            run("as Alice rg gui __global__");
        }
    }

    @Test
    void aViewerWhoMayNotManageTheRegionChangesNothing() {
        run("join Bob", "op Bob", "as Bob rg pos1 0 60 0", "as Bob rg pos2 10 70 10", "as Bob rg define home",
                "join Alice", "perm Alice shadowregions.gui", "as Alice rg gui home");
        assertSaid(click(24), "You lack the permission shadowregions.priority.*");
        // Neither slot 53 nor slot 29 leaves the region menu for this viewer, and the priority
        // stays 0 because the refused click changed nothing.
        click(53);
        click(29);
        assertInstanceOf(RegionMenu.class, menu());
        assertEquals(0, region("world", "home").priority());
    }
}
