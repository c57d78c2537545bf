/*
 * Checks the menu that builds a new region in steps. A name is typed into a prompt, and a preset
 * can be picked from a sub-menu. The area comes from the player's selection, and slot 40 creates
 * the region. The first test follows the full path, and the second shows what is refused without a
 * selection.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;
import net.lorletix.regions.region.Region;
import net.lorletix.standin.StandinServer;

import org.junit.jupiter.api.Test;

class CreateMenuTest extends MenuTest {

    @Test
    void nameAndPresetStepsCreateTheRegionAndOpenItsMenu() {
        aliceHome();
        run("as Alice rg pos1 20 60 20", "as Alice rg pos2 30 70 30", "as Alice rg gui");
        click(11);
        assertInstanceOf(CreateMenu.class, menu());
        // Create is refused before a name is given.
        assertSaid(click(40), "Give the region a name first.");
        click(22);
        // Asking for the name closes the menu while the prompt waits; a bad or taken name is
        // refused, and each new try needs another click.
        assertNull(menu());
        assertSaid(chat("no/slash"), "That name cannot be used");
        click(22);
        assertSaid(chat("home"), "A region named home already exists.");
        click(22);
        chat("Farm");
        // The typed name Farm is stored lower-case as farm.
        assertTrue(item(22).contains("farm"), item(22));
        click(24);
        assertInstanceOf(PresetPickerMenu.class, menu());
        click(slotOf("Home"));
        assertInstanceOf(CreateMenu.class, menu());
        assertTrue(item(24).contains("Home"), item(24));
        // A selection running from 20 to 30 on each axis gives 11 x 11 x 11. The new region has
        // eight flags, pvp deny among them, and Alice as an owner.
        assertSaid(click(40), "Region farm created: 11 x 11 x 11");
        assertInstanceOf(RegionMenu.class, menu());
        Region farm = region("world", "farm");
        assertEquals(State.DENY, farm.flag(Flags.PVP));
        assertEquals(8, farm.flagCount());
        assertTrue(farm.owners().containsPlayer(StandinServer.offlineUuid("Alice")));
    }

    @Test
    void withoutSelectionTheAreaStepGivesTheWandAndNoPresetCanBePicked() {
        run("join Alice", "op Alice", "as Alice rg gui");
        click(11);
        click(22);
        chat("farm");
        assertSaid(click(40), "You have no selection.");
        click(24);
        click(slotOf("Home"));
        click(24);
        click(40);
        // Without a selection, the preset clicks leave no Home preset on the create menu.
        assertFalse(item(24).contains("Home"), item(24));
        // Slot 20, the area step, hands out the wand instead and closes the menu, and no farm
        // region exists.
        assertSaid(click(20), "You got the region wand.");
        assertNull(menu());
        assertNull(region("world", "farm"));
    }
}
