/*
 * Clicks through the menus by slot as Alice to reach the delete confirmation for home. It checks
 * that the no button returns to the region menu and keeps the region, while the yes button deletes
 * it and opens the region list.
 */
package net.lorletix.regions.core.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.gui.MenuTest;
import net.lorletix.regions.gui.RegionListMenu;
import net.lorletix.regions.gui.RegionMenu;

import org.junit.jupiter.api.Test;

class ConfirmMenuTest extends MenuTest {

    @Test
    void noReopensTheParentAndYesRunsTheAction() {
        aliceHome();
        run("as Alice rg gui");
        // The slot numbers follow the menu layouts; these three clicks end on the delete
        // confirmation.
        click(13);
        click(0);
        click(53);
        assertInstanceOf(ConfirmMenu.class, menu());
        assertTrue(item(13).contains("home"), item(13));
        // Slot 15 is no and slot 11 is yes.
        assertSaid(click(15), "Cancelled.");
        assertInstanceOf(RegionMenu.class, menu());
        assertNotNull(region("world", "home"));
        click(53);
        assertSaid(click(11), "Region home deleted.");
        assertNull(region("world", "home"));
        assertInstanceOf(RegionListMenu.class, menu());
    }
}
