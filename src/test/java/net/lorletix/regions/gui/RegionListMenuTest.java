/*
 * Walks Alice's region list through sorting, filtering, search, preview, opening and teleport. It
 * uses three regions: home and shop, owned by Alice, and bobs, owned by Bob, all viewed from 100
 * 64 100 outside each of them.
 */
package net.lorletix.regions.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;

class RegionListMenuTest extends MenuTest {

    @Test
    void listSortsFiltersSearchesPreviewsTeleportsAndOpensRegionsOrCreate() throws Exception {
        aliceHome();
        run("as Alice rg pos1 40 60 40", "as Alice rg pos2 50 70 50", "as Alice rg define shop",
                "as Alice rg setpriority shop 5", "as Alice rg flag shop pvp deny",
                "join Bob", "op Bob", "tp Bob world 80 64 80", "as Bob rg pos1 80 60 80", "as Bob rg pos2 90 70 90",
                "as Bob rg define bobs", "tp Alice world 100 64 100", "as Alice rg gui");
        click(13);
        // bobs at slot 0 before home at 1 fits an order by name.
        assertEquals("bobs", item(0).split(" ")[0]);
        assertTrue(item(1).startsWith("home (yours)"), item(1));
        click(48);
        // Sorting by priority lifts shop, set to 5, to the top.
        assertTrue(item(48).endsWith("priority"), item(48));
        assertTrue(item(0).startsWith("shop"), item(0));
        click(50);
        assertTrue(item(50).endsWith("mine"), item(50));
        // The filter at slot 50 now ends in mine and drops Bob's region, leaving shop and home
        // with slot 2 empty.
        assertTrue(item(0).startsWith("shop") && item(1).startsWith("home") && item(2).isEmpty());
        click(50);
        click(50);
        assertTrue(item(0).startsWith("shop") && item(1).isEmpty());
        click(50);
        click(47);
        chat("HOM");
        assertInstanceOf(RegionListMenu.class, menu());
        assertTrue(item(0).startsWith("home") && item(1).isEmpty(), item(0));
        // A right-click on the search button clears the search; bobs back at slot 2 shows that all
        // three regions are listed again.
        click(47, "right");
        assertTrue(item(2).startsWith("bobs"), item(2));
        // Shift-right is not among the click kinds the helper offers, so the event is fired
        // directly, after the same 110 ms wait past the click guard.
        Thread.sleep(110);
        Bukkit.getPluginManager().callEvent(new InventoryClickEvent(server.server().player("Alice").getOpenInventory(),
                InventoryType.SlotType.CONTAINER, 2, ClickType.SHIFT_RIGHT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
        assertTrue(core().preview().isWatching(server.server().player("Alice")));
        click(0);
        assertInstanceOf(RegionMenu.class, menu());
        assertTrue(item(22).startsWith("shop"));
        // Slot 45 leads back to the list, where a right-click on bobs teleports after a few ticks.
        click(45);
        click(2, "right");
        assertSaid(run("tick 3"), "Teleported to bobs");
        run("as Alice rg gui");
        click(13);
        click(51);
        assertInstanceOf(CreateMenu.class, menu());
    }
}
