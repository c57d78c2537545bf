package net.lorletix.regions.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Base of all menus: an inventory with a click handler per slot. */
public abstract class Menu implements InventoryHolder {

    protected final RegionsCore core;
    protected final Player viewer;

    /**
     * Handlers are keyed by raw slot and rebuilt from scratch on every build().
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Inventory inventory;
    private long lastClick;
    private Menu parent;

    protected Menu(RegionsCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    /** The menu's title. */
    protected abstract Component title();

    protected abstract int rows();

    /** Builds the contents via {@link #set}. */
    protected abstract void build();

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            // The size is clamped to 9..54, e.g. rows 0 gives 9 and rows 7 gives 54.
            int size = Math.max(9, Math.min(54, rows() * 9));
            // The holder is this menu, so click events can find it through getHolder(). The title
            // is read only here: refresh() keeps the old title, and only reopen() picks up a new
            // one.
            inventory = Bukkit.createInventory(this, size, title());
        }
        return inventory;
    }

    /** The menu this one was opened from, for the back button. */
    public Menu parent(Menu parent) {
        this.parent = parent;
        return this;
    }

    public Menu parent() { return parent; }

    /** Builds and shows the menu. */
    public void open() {
        getInventory();
        // Clearing both maps drops stale items and stale click actions before build() fills them
        // again.
        handlers.clear();
        inventory.clear();
        build();
        viewer.openInventory(inventory);
    }

    /** Rebuilds the contents without reopening (useful after an in-place action). */
    public void refresh() {
        // A menu that was never opened is built and shown instead.
        if (inventory == null) {
            open();
            return;
        }
        handlers.clear();
        inventory.clear();
        build();
    }

    /** Discards the inventory and reopens the menu with a new one. */
    public void reopen() {
        // Dropping the inventory makes rows() and title() be read again.
        this.inventory = null;
        open();
    }

    /** Sets an item (and optionally the click action) at a slot. */
    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        // An out-of-range slot is ignored. Calling getInventory() here also makes sure inventory
        // is non-null on the next line.
        if (slot < 0 || slot >= getInventory().getSize()) return;
        inventory.setItem(slot, item);
        // A null action removes any earlier handler on that slot, so a rebuilt item does not keep
        // an old click.
        if (onClick != null) handlers.put(slot, onClick);
        else handlers.remove(slot);
    }

    /** Fills every empty slot with {@code item} (decorative glass). */
    protected void fillEmpty(ItemStack item) {
        if (item == null) return;
        Inventory inv = getInventory();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) == null) inv.setItem(slot, item);
        }
    }

    /** By default the menu does not allow moving items. */
    public boolean allowsItemMovement(int rawSlot) { return false; }

    /** By default the menu does not allow inserting items from outside. */
    public boolean allowsExternalInsert() { return false; }

    /** Dispatches clicks by slot; ignores clicks less than 100 ms after the previous one. */
    public final void handleClick(InventoryClickEvent event) {
        // Raw slots at or above the menu size belong to the player's own inventory and find no
        // handler.
        Consumer<InventoryClickEvent> handler = handlers.get(event.getRawSlot());
        if (handler == null) return;
        long now = System.currentTimeMillis();
        // There is one 100 ms window per menu, across all slots. Clicks on slots without a handler
        // do not reset it.
        if (now - lastClick < 100) return;
        lastClick = now;
        handler.accept(event);
    }

    /** Hook for cleanup when the menu is closed. */
    public void onClose() { }

    public Player viewer() { return viewer; }

    protected void close() {
        // Closing goes through core.scheduler().entity for this viewer rather than calling
        // closeInventory directly. A menu opened by the same click meanwhile stays open.
        Inventory top = viewer.getOpenInventory().getTopInventory();
        core.scheduler().entity(viewer, () -> {
            if (viewer.getOpenInventory().getTopInventory() == top) viewer.closeInventory();
        });
    }

    protected void back() {
        // The parent is rebuilt through open(), so it shows current data; with no parent the menu
        // just closes.
        if (parent != null) parent.open();
        else close();
    }

    /** Standard menu click sound. */
    protected void click() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    /** Success sound. */
    protected void success() {
        viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
    }

    /** Error/blocked sound. */
    protected void error() {
        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
    }
}
