/*
 * Checks the listener that guards open menus. It stops clicks and drags from moving items into or
 * out of the menu, drops clicks that come too close together, and runs a menu's hook when it
 * closes. The two helpers build Bukkit inventory events by hand for Alice's open view, fire them
 * through the plugin manager and report whether a listener cancelled them.
 */
package net.lorletix.regions.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.lorletix.regions.gui.MenuTest;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuManagerTest extends MenuTest {

    /**
     * The action is always PICKUP_ALL, so between calls only the raw slot and the click type vary.
     */
    private boolean clickCancelled(int raw, ClickType type) {
        InventoryClickEvent event = new InventoryClickEvent(server.server().player("Alice").getOpenInventory(),
                InventoryType.SlotType.CONTAINER, raw, type, InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * Builds a drag that places one dirt in each given raw slot from a cursor of two dirt; only
     * the slot numbers vary between calls.
     */
    private boolean dragCancelled(int... raws) {
        Map<Integer, ItemStack> slots = new HashMap<>();
        for (int raw : raws) {
            slots.put(raw, new ItemStack(Material.DIRT, 1));
        }
        InventoryDragEvent event = new InventoryDragEvent(server.server().player("Alice").getOpenInventory(),
                null, new ItemStack(Material.DIRT, 2), false, slots);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void noItemLeavesOrEntersAMenuThatDoesNotAllowIt() {
        run("join Alice", "op Alice", "as Alice rg gui");
        run("click Alice 0");
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top().getItem(0).getType());
        // Clicking the filler pane in slot 0 leaves it in place and puts nothing into Alice's
        // first inventory slot.
        assertNull(server.server().player("Alice").getInventory().getItem(0));
        // The test treats raw 40 as a menu slot and raw 50 as one of Alice's own slots. A plain
        // left click on 50 goes through, but shift and double clicks there are cancelled.
        assertTrue(clickCancelled(40, ClickType.RIGHT));
        assertFalse(clickCancelled(50, ClickType.LEFT));
        assertTrue(clickCancelled(50, ClickType.SHIFT_LEFT));
        assertTrue(clickCancelled(50, ClickType.DOUBLE_CLICK));
        assertFalse(dragCancelled(50, 51));
        // A drag over both inventories is cancelled as soon as one slot, here raw 3, lies in the
        // menu.
        assertTrue(dragCancelled(50, 3));
    }

    @Test
    void clicksCloserThan100MsAreIgnoredAndClosingRunsTheMenuHook() throws Exception {
        aliceHome();
        // The second click comes right after the first and is dropped, so the priority reflects
        // only one click.
        run("as Alice rg gui home", "click Alice 24", "click Alice 24");
        assertEquals(1, region("world", "home").priority());
        // Waiting 110 ms passes the 100 ms gap, so the next click counts and the priority reaches
        // 2.
        Thread.sleep(110);
        run("click Alice 24");
        assertEquals(2, region("world", "home").priority());
        // The area editor starts a preview, and closing the inventory runs that menu's hook, which
        // stops the preview.
        run("as Alice rg edit home");
        assertTrue(core().preview().isWatching(server.server().player("Alice")));
        run("close Alice");
        assertFalse(core().preview().isWatching(server.server().player("Alice")));
    }
}
