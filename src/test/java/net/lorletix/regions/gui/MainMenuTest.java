/*
 * Checks the main menu opened by rg or rg gui. Its buttons open the region here, the region list,
 * global flags and the area editor, or hand out the wand. The admin row offers status, a
 * world-data import and a reload behind a confirm step. Bob, who holds only the gui permission,
 * sees filler in that row.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.core.gui.ConfirmMenu;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MainMenuTest extends MenuTest {

    @Test
    void buttonsOpenTheirMenusAndTheWandButtonGivesTheWand() {
        aliceHome();
        run("as Alice rg");
        assertInstanceOf(MainMenu.class, menu());
        assertTrue(item(15).contains("- home"), item(15));
        click(15);
        assertInstanceOf(RegionMenu.class, menu());
        assertTrue(item(22).startsWith("home"));
        click(45);
        click(13);
        assertInstanceOf(RegionListMenu.class, menu());
        click(49);
        // The global region is created only once its flag button is used.
        assertNull(region("world", "__global__"));
        click(31);
        assertInstanceOf(FlagCategoryMenu.class, menu());
        assertNotNull(region("world", "__global__"));
        click(40);
        click(29);
        assertInstanceOf(AreaEditorMenu.class, menu());
        click(53);
        // With the selection cleared, the area button gives the wooden axe wand into slot 0 and
        // closes the menu instead of opening the editor.
        run("as Alice rg sel clear", "as Alice rg");
        assertSaid(click(29), "You got the region wand.");
        assertNull(menu());
        assertEquals(Material.WOODEN_AXE, server.server().player("Alice").getInventory().getItem(0).getType());
        run("as Alice rg");
        // Slot 33 prints a guide and closes the menu.
        assertSaid(click(33), "How to protect an area");
        assertNull(menu());
    }

    @Test
    void hereWithoutRegionAndCreateWithoutPermissionAreRefused() {
        // Alice is op but has define set to false, so create is refused and the main menu stays
        // open.
        run("join Alice", "op Alice", "perm Alice shadowregions.define false", "as Alice rg gui");
        assertSaid(click(15), "You are not standing in a region.");
        assertSaid(click(11), "You lack the permission shadowregions.define");
        assertInstanceOf(MainMenu.class, menu());
    }

    @Test
    void adminRowRunsStatusImportAndConfirmedReload() {
        run("join Alice", "op Alice", "as Alice rg gui");
        assertSaid(click(39), "waiting to save");
        run("as Alice rg gui");
        click(38);
        assertInstanceOf(WorldMenu.class, menu());
        // From the world menu, slot 31 followed by slot 41 reports where import data was found.
        click(31);
        assertSaid(click(41), "data found at");
        run("as Alice rg gui");
        click(42);
        assertInstanceOf(ConfirmMenu.class, menu());
        // Reload goes through the confirm menu, whose slot 11 runs it.
        assertSaid(click(11, "left"), "Reloaded");
        run("join Bob", "perm Bob shadowregions.gui", "as Bob rg gui");
        // Bob holds only the gui permission, so slot 38 of the admin row shows the black filler.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE,
                server.server().player("Bob").getOpenInventory().getTopInventory().getItem(38).getType());
    }
}
