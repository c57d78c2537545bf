/*
 * Checks the flag category menu opened by rg flags. Each category button counts the flags set in
 * it. A category, a typed search and the set-flags button all open the flag list menu, each
 * filtered in its own way. Without a region name the command needs Alice to stand in a region.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlagCategoryMenuTest extends MenuTest {

    @Test
    void categoriesSearchAndSetFlagsOnlyOpenTheFlagList() {
        aliceHome();
        run("as Alice rg flag home pvp deny", "as Alice rg flag home greeting Hi");
        assertSaid(run("tp Alice world 100 64 100", "as Alice rg flags"), "You are not standing in a region.");
        run("as Alice rg flags home");
        assertInstanceOf(FlagCategoryMenu.class, menu());
        // With pvp and greeting set, Combat counts one flag and the category in slot 11 counts
        // none.
        assertTrue(item(13).startsWith("Combat") && item(13).contains("Flags set: 1"), item(13));
        assertTrue(item(11).contains("No flags set"), item(11));
        click(13);
        assertInstanceOf(FlagMenu.class, menu());
        assertNotEquals(-1, slotOf("Flag: pvp"));
        assertEquals(-1, slotOf("Flag: build"));
        // Slot 49 goes back to the categories; slot 39 prompts for a search, and only the matching
        // flags are listed.
        click(49);
        click(39);
        chat("explosion");
        assertInstanceOf(FlagMenu.class, menu());
        assertNotEquals(-1, slotOf("Flag: creeper-explosion"));
        assertEquals(-1, slotOf("Flag: pvp"));
        click(49);
        // Slot 41 lists only the set flags, pvp then greeting, and leaves slot 12 empty.
        click(41);
        assertTrue(item(10).contains("Flag: pvp") && item(11).contains("Flag: greeting") && item(12).isEmpty(), item(12));
    }
}
