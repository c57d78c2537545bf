package net.lorletix.regions.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.gui.MenuTest;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuManagerTest extends MenuTest {

    /** A one-row menu whose slot 0 lets items move and that takes items shifted in. */
    private static final class Shelf extends Menu {
        Shelf(RegionsCore core, Player viewer) {
            super(core, viewer);
        }

        @Override protected Component title() {
            return Component.text("Shelf");
        }

        @Override protected int rows() {
            return 1;
        }

        @Override protected void build() {
            set(0, new ItemStack(Material.APPLE, 1));
            set(1, new ItemStack(Material.STONE, 1));
        }

        @Override public boolean allowsItemMovement(int rawSlot) {
            return rawSlot == 0;
        }

        @Override public boolean allowsExternalInsert() {
            return true;
        }
    }

    private boolean clickCancelled(int raw, ClickType type) {
        InventoryClickEvent event = new InventoryClickEvent(server.server().player("Alice").getOpenInventory(),
                InventoryType.SlotType.CONTAINER, raw, type, InventoryAction.PICKUP_ALL);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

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
        assertNull(server.server().player("Alice").getInventory().getItem(0));
        assertTrue(clickCancelled(40, ClickType.RIGHT));
        assertFalse(clickCancelled(50, ClickType.LEFT));
        assertTrue(clickCancelled(50, ClickType.SHIFT_LEFT));
        assertTrue(clickCancelled(50, ClickType.DOUBLE_CLICK));
        assertFalse(dragCancelled(50, 51));
        assertTrue(dragCancelled(50, 3));
    }

    @Test
    void aMenuThatAllowsItLetsItemsMove() {
        run("join Alice");
        new Shelf(core(), server.server().player("Alice")).open();
        assertFalse(clickCancelled(0, ClickType.LEFT));
        assertTrue(clickCancelled(1, ClickType.LEFT));
        assertFalse(clickCancelled(20, ClickType.SHIFT_LEFT));
        assertTrue(clickCancelled(20, ClickType.DOUBLE_CLICK));
        assertFalse(dragCancelled(0, 20));
        assertTrue(dragCancelled(1));
    }

    @Test
    void clicksCloserThan100MsAreIgnoredAndClosingRunsTheMenuHook() throws Exception {
        aliceHome();
        run("as Alice rg gui home", "click Alice 24", "click Alice 24");
        assertEquals(1, region("world", "home").priority());
        Thread.sleep(110);
        run("click Alice 24");
        assertEquals(2, region("world", "home").priority());
        run("as Alice rg edit home");
        assertTrue(core().preview().isWatching(server.server().player("Alice")));
        run("close Alice");
        assertFalse(core().preview().isWatching(server.server().player("Alice")));
    }
}
