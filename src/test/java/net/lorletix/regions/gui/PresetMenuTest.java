/*
 * Checks that applying a preset needs shadowregions.preset, goes through a confirm menu, and
 * writes the preset's flags to the region.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.lorletix.regions.core.gui.ConfirmMenu;

import org.junit.jupiter.api.Test;

class PresetMenuTest extends MenuTest {

    @Test
    void aConfirmedPresetSetsItsFlagsAndNeedsThePresetPermission() {
        aliceHome();
        run("perm Alice shadowregions.preset false", "as Alice rg gui home");
        click(32);
        assertInstanceOf(PresetMenu.class, menu());
        // Without the permission, the click leaves the preset list open instead of asking to
        // confirm. The permission is granted afterwards without reopening the menu, so it is read
        // at click time.
        click(slotOf("Home"));
        assertInstanceOf(PresetMenu.class, menu());
        run("perm Alice shadowregions.preset true");
        click(slotOf("Home"));
        assertInstanceOf(ConfirmMenu.class, menu());
        assertSaid(click(11), "Preset Home applied to home: 8 flags set.");
        assertEquals(8, region("world", "home").flagCount());
        assertInstanceOf(PresetMenu.class, menu());
    }
}
