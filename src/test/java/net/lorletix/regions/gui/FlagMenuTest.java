/*
 * Checks the flag list menu. Left clicks cycle a state or boolean flag, shift clicks change the
 * group the flag applies to, and right clicks clear it. Flags of other types open the value menu.
 * A sensitive flag needs its own permission, and search results are paged.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.lorletix.regions.core.gui.Slots;
import net.lorletix.regions.flag.FlagGroup;
import net.lorletix.regions.flag.FlagRegistry;
import net.lorletix.regions.flag.Flags;
import net.lorletix.regions.flag.State;

import org.junit.jupiter.api.Test;

class FlagMenuTest extends MenuTest {

    @Test
    void clicksCycleStateAndBoolFlagsShiftCyclesTheGroupAndRightClickClears() {
        aliceHome();
        run("as Alice rg flags home");
        click(13);
        int pvp = slotOf("Flag: pvp");
        // A state flag goes from unset to allow, then to deny.
        click(pvp);
        assertEquals(State.ALLOW, region("world", "home").flag(Flags.PVP));
        click(pvp);
        assertEquals(State.DENY, region("world", "home").flag(Flags.PVP));
        // A shift click changes the group instead of the value, here to members.
        assertSaid(click(pvp, "shift"), "Flag PvP of home set to deny (");
        assertEquals(FlagGroup.MEMBERS, region("world", "home").flagGroup(Flags.PVP));
        assertSaid(click(pvp, "right"), "of home cleared.");
        assertNull(region("world", "home").flag(Flags.PVP));
        click(49);
        click(31);
        int notify = slotOf("Flag: notify-enter");
        click(notify);
        click(notify);
        // After two clicks the boolean flag is false, and a third click unsets it.
        assertEquals(Boolean.FALSE, region("world", "home").flag(FlagRegistry.get("notify-enter")));
        click(notify);
        assertNull(region("world", "home").flag(FlagRegistry.get("notify-enter")));
        // greeting holds text, so clicking it opens the value menu instead of cycling.
        click(slotOf("Flag: greeting"));
        assertInstanceOf(FlagValueMenu.class, menu());
    }

    @Test
    void aSensitiveFlagNeedsItsPermission() {
        // Alice is not op and holds only the define, gui and own-flag permissions.
        run("join Alice", "perm Alice shadowregions.define", "perm Alice shadowregions.gui", "perm Alice shadowregions.flag.own",
                "as Alice rg pos1 0 60 0", "as Alice rg pos2 10 70 10", "as Alice rg define home", "as Alice rg flags home");
        click(33);
        click(slotOf("Flag: nether-portals"));
        // The click sets nether-portals, while chunk-unload is refused as sensitive and stays
        // unset.
        assertSaid(click(slotOf("Flag: chunk-unload")), "chunk-unload is a sensitive flag");
        assertNull(region("world", "home").flag(FlagRegistry.get("chunk-unload")));
        assertEquals(State.ALLOW, region("world", "home").flag(FlagRegistry.get("nether-portals")));
    }

    @Test
    void searchResultsArePagedTwentyEightAtATime() {
        aliceHome();
        run("as Alice rg flags home");
        click(39);
        chat("e");
        int shown = 0;
        for (int slot : Slots.inner(6)) {
            shown += item(slot).isEmpty() ? 0 : 1;
        }
        // The search for e fills 28 slots on the first page, and its matches run onto a second
        // page.
        assertEquals(28, shown);
        String first = item(10);
        // On the first page slot 45 is empty. Slot 53 goes forward to a page without the first
        // flag, and 45 then leads back.
        assertEquals("", item(45));
        click(53);
        assertNotEquals(first, item(10));
        assertEquals(-1, slotOf(first.split(" \\| ")[0]));
        click(45);
        assertEquals(first, item(10));
    }
}
