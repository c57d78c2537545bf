/*
 * Checks the area editor menu, which resizes and moves a region's box before saving it, with undo,
 * redo, reset, world limits and a confirm step on leaving. shown() reads the box held by the open
 * editor, while region(...).area() reads the saved region. Comparing the two shows whether a
 * change is still pending or has been saved.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.region.Area;

import org.junit.jupiter.api.Test;

class AreaEditorMenuTest extends MenuTest {

    /**
     * Formats a box as min to max, so editor state and saved areas compare as the same text.
     */
    private static String box(Area area) {
        return area.min() + " to " + area.max();
    }

    /** The area the open editor holds. */
    private String shown() {
        return box(((AreaEditorMenu) menu()).current());
    }

    @Test
    void resizeMoveUndoRedoAndSaveRedefineTheRegion() {
        aliceHome();
        assertSaid(run("as Alice rg edit home"), "Editing the area of home.");
        assertInstanceOf(AreaEditorMenu.class, menu());
        click(13);
        click(19);
        click(23, "shift");
        click(10);
        click(16);
        // One undo moves y back from 62..72 to 60..70, so the last click raised the box two blocks
        // and the other steps stay.
        assertEquals("0, 62, -1 to 20, 72, 10", shown());
        assertSaid(click(37), "Step undone.");
        assertEquals("0, 60, -1 to 20, 70, 10", shown());
        assertSaid(click(38), "Step redone.");
        // The size is max minus min plus one on each axis: 20 - 0 + 1 = 21, 72 - 62 + 1 = 11 and
        // 10 - (-1) + 1 = 12.
        assertSaid(click(49), "Area saved: 21 x 11 x 12");
        assertEquals("0, 62, -1 to 20, 72, 10", box(region("world", "home").area()));
        // Saving clears the history, so a second save finds no change and undo has nothing left.
        assertSaid(click(49), "Nothing has changed yet.");
        assertSaid(click(37), "Nothing to undo.");
        // Reset returns to the 11 x 11 x 11 box the editor opened with, not to the box saved
        // above, so the next save changes the region back.
        click(42);
        assertSaid(click(49), "Area saved: 11 x 11 x 11");
    }

    @Test
    void limitsSnapVerticalAndLeavingWithoutSaving() throws Exception {
        aliceHome();
        run("as Alice rg edit home");
        click(19, "right");
        // Right clicks shrink the box; once a side cannot get smaller, the click is refused with a
        // message.
        assertSaid(click(13, "right"), "The area cannot get any smaller.");
        click(25);
        assertSaid(click(16), "That goes past the limits of the world");
        click(28);
        // After slot 28 the box spans the world's full height, -64 to 319.
        assertEquals("0, -64, 0 to 15, 319, 15", shown());
        click(25, "right");
        assertEquals("0, 0, 0 to 15, 255, 15", shown());
        // Leaving with unsaved changes asks first; slot 15 throws them away and closes the menu,
        // and the saved area stays as it was.
        click(53);
        assertInstanceOf(ConfirmMenu.class, menu());
        assertSaid(click(15), "Changes thrown away.");
        assertNull(menu());
        assertEquals("0, 60, 0 to 10, 70, 10", box(region("world", "home").area()));

        run("as Alice rg edit home");
        click(13);
        click(45);
        assertSaid(click(15), "Changes thrown away.");
        assertNull(menu());

        // With limits.min-size at 12, saving from the confirm menu is refused while any side is
        // shorter than 12 blocks, and the editor stays open.
        config("limits.min-size", 12);
        run("rg reload", "as Alice rg edit home");
        click(13);
        click(45);
        assertSaid(click(11), "Every side must be at least 12 blocks long.");
        assertInstanceOf(AreaEditorMenu.class, menu());
        // Closing the inventory outright still stops the preview.
        run("close Alice");
        assertFalse(core().preview().isWatching(online("Alice")));
    }

    @Test
    void moveBackResetPreviewAndOverlapCount() {
        aliceHome();
        run("as Alice rg pos1 5 60 5", "as Alice rg pos2 30 70 30", "as Alice rg define yard", "as Alice rg edit home");
        // yard, from 5, 60, 5 to 30, 70, 30, overlaps home, so the info item counts one
        // overlapping region.
        assertTrue(item(43).contains("Overlapping regions: 1"), item(43));
        click(10);
        click(23, "right");
        click(31, "shift");
        assertEquals("-1, 60, 5 to 9, 70, 15", shown());
        // Reset counts as a step: saving finds nothing changed against the region, yet undo brings
        // the moved box back.
        click(42);
        assertEquals("0, 60, 0 to 10, 70, 10", shown());
        assertSaid(click(49), "Nothing has changed yet.");
        click(37);
        assertEquals("-1, 60, 5 to 9, 70, 15", shown());
        assertTrue(item(43).contains("Overlapping regions: 1"), item(43));
        // Slot 40 turns the preview off without changing the box; redo then reapplies the reset,
        // and nothing further is left to redo.
        click(40);
        assertFalse(core().preview().isWatching(server.server().player("Alice")));
        click(38);
        assertEquals("0, 60, 0 to 10, 70, 10", shown());
        assertSaid(click(38), "Nothing to redo.");
    }

    @Test
    void onTheSelectionSaveChangesTheSelection() {
        // Opened through rg sel gui, the editor works on the selection: after the click on 31 and
        // the save, rg size shows the z maximum moved from 4 to 5.
        run("join Alice", "op Alice", "as Alice rg pos1 0 60 0", "as Alice rg pos2 4 64 4", "as Alice rg sel gui");
        click(31);
        click(49);
        click(45);
        assertSaid(run("as Alice rg size"), "from 0, 60, 0 to 4, 64, 5");
    }
}
