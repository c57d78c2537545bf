/*
 * Checks the value menu for flags that are not cycled in the flag list. It covers number buttons
 * and typed numbers, enum values, text with markup, and lists whose entries are removed by a
 * click. It also covers a location taken from where the player stands or from typed text. The
 * helpers read a flag of home and open its value menu through the category menu.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.FlagRegistry;

import org.junit.jupiter.api.Test;

class FlagValueMenuTest extends MenuTest {

    private Object flag(String name) {
        return region("world", "home").flag(FlagRegistry.get(name));
    }

    /** Opens the value menu of a flag from the category button of /rg flags home. */
    private void open(int category, String flag) {
        run("as Alice rg flags home");
        click(category);
        click(slotOf("Flag: " + flag));
        assertInstanceOf(FlagValueMenu.class, menu());
    }

    @Test
    void numberButtonsTypedNumbersEnumValuesAndClear() {
        aliceHome();
        open(24, "heal-delay");
        // Two number buttons leave the value at 99; the test reads it through Number instead of a
        // fixed boxed type.
        click(25);
        click(21);
        assertEquals(99, ((Number) flag("heal-delay")).intValue());
        click(22);
        // A refused answer names the value, the flag and the kind expected; a second prompt then
        // takes 7.
        assertSaid(chat("soon"), "soon is not a valid value for heal-delay: expected a whole number");
        click(22);
        chat("7");
        assertEquals(7, ((Number) flag("heal-delay")).intValue());
        // Clearing unsets the flag and returns to the flag list.
        assertSaid(click(40), "Flag heal-delay of home cleared.");
        assertNull(flag("heal-delay"));
        assertInstanceOf(FlagMenu.class, menu());
        click(slotOf("Flag: game-mode"));
        click(20);
        // Slot 20 sets CREATIVE, and a second click on the same value unsets it.
        assertEquals("CREATIVE", String.valueOf(flag("game-mode")));
        click(20);
        assertNull(flag("game-mode"));
    }

    @Test
    void textListAndLocationValues() {
        aliceHome();
        open(31, "greeting");
        click(22);
        chat("<green>Welcome home");
        assertEquals("<green>Welcome home", flag("greeting"));
        // The stored greeting keeps its tags, while the item lore shows the plain text.
        assertEquals("Welcome home", item(31).split(" \\| ")[1]);
        open(33, "blocked-blocks");
        click(50);
        chat("stone, dirt");
        click(50);
        // An answer with an unknown entry is refused as a whole, so stone, dirt stays; clicking
        // slot 10 then removes STONE.
        assertSaid(chat("stone, nosuchblock"), "not a valid value for blocked-blocks");
        assertEquals(List.of("STONE", "DIRT"), Flag.asStringList(flag("blocked-blocks")));
        click(10);
        assertEquals(List.of("DIRT"), Flag.asStringList(flag("blocked-blocks")));
        run("tp Alice world 5 65 5");
        open(22, "teleport");
        // Slot 21 stores Alice's spot at 5, 65, 5, and slot 23 takes a typed location.
        click(21);
        assertTrue(String.valueOf(flag("teleport")).startsWith("world,5"), String.valueOf(flag("teleport")));
        click(23);
        chat("world,1,2,3");
        assertTrue(String.valueOf(flag("teleport")).startsWith("world,1"), String.valueOf(flag("teleport")));
    }
}
