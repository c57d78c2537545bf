/*
 * Checks that menu files under plugins/ShadowRegions/menus set the layout of the chest menus. Each
 * test writes a YAML file and runs rg reload so the file is read. It then opens the menu as an
 * operator and reads slots through the helpers inherited from MenuTest. The first test covers one
 * menu's rows, filler, title and item overrides; the second covers the content slots that a list
 * menu pages through.
 */
package net.lorletix.regions.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lorletix.regions.gui.MenuTest;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MenuLayoutTest extends MenuTest {

    @Test
    void slotMaterialNameRowsFillerAndTitleComeFromTheMenuFile() throws Exception {
        run("join Alice", "op Alice");
        // rows: 9 is more than a chest can hold, yet the expected line below reads 6 rows, so the
        // row count is capped at six. Slot 99 and NOT_A_MATERIAL are deliberately invalid entries.
        write("plugins/ShadowRegions/menus/main.yml", """
                config-version: 2
                rows: 9
                filler: GRAY_STAINED_GLASS_PANE
                title: "<red>My panel"
                items:
                  create: {slot: 0, material: DIAMOND, name: "<gold>New one"}
                  guide: {slot: 99, material: NOT_A_MATERIAL}
                """);
        assertSaid(run("rg reload", "as Alice rg gui"), "[menu] My panel (6 rows)");
        assertEquals(Material.DIAMOND, top().getItem(0).getType());
        assertTrue(item(0).startsWith("New one | "), item(0));
        // Slot 53, the last of 6 x 9 = 54 slots, still holds its default knowledge book despite
        // the invalid guide entry.
        assertEquals(Material.KNOWLEDGE_BOOK, top().getItem(53).getType());
        assertEquals("Regions", item(13).split(" \\| ")[0]);
        // Slot 1 gets no item from the file, so it shows the filler the file names.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top().getItem(1).getType());
    }

    @Test
    void listsUseTheContentSlotsOfTheFileAndPageThroughThem() throws Exception {
        aliceHome();
        run("as Alice rg pos1 40 60 40", "as Alice rg pos2 50 70 50", "as Alice rg define shop", "as Alice rg define farm");
        // Only slots 10 and 11 can hold regions; 99 lies outside the 27 slots of a three-row menu.
        write("plugins/ShadowRegions/menus/regions.yml", "config-version: 2\nrows: 3\ncontent-slots: [10, 11, 99]\n"
                + "items:\n  sort:\n    name: \"<white>Order: <sort>\"\n");
        run("rg reload", "as Alice rg gui");
        click(13);
        // With two usable slots, the first page holds farm and home in name order, and shop waits
        // for the next page.
        assertTrue(item(10).startsWith("farm") && item(11).startsWith("home") && item(12).isEmpty(), item(12));
        // Slot 18 stays empty on the first page because there is no earlier page; after paging
        // forward it acts as the back button clicked below.
        assertEquals("", item(18));
        assertEquals("Order: name", item(21));
        // Slot 26, the last of the 27, goes to the next page, which holds only shop.
        click(26);
        assertTrue(item(10).startsWith("shop") && item(11).isEmpty(), item(10));
        click(18);
        assertTrue(item(10).startsWith("farm"), item(10));
    }
}
