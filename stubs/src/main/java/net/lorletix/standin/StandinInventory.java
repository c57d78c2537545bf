// Stand-in runtime (not Paper API): an inventory of slots (null when empty) with its holder and title; the player
// inventory (36 storage slots + armour + off hand; the main hand holds hotbar slot 0); the view of an open menu.
package net.lorletix.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots addItem fills (all of them; the player inventory only its 36 storage slots). */
    int storageSize() { return slots.length; }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack there = slots[s];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int move = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    left -= move;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    slots[s] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public synchronized Iterator<ItemStack> iterator() { return Arrays.asList(slots.clone()).iterator(); }

    /** The title and the items by slot, as the console prints an opened menu; unnamed filler panes are summed up. */
    public synchronized List<String> describe() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        List<String> lines = new ArrayList<>();
        lines.add("[menu] " + (title == null ? "" : plain.serialize(title)) + " (" + slots.length / 9 + " rows)");
        int filler = 0;
        Material fillerType = null;
        for (int i = 0; i < slots.length; i++) {
            ItemStack item = slots[i];
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta == null || meta.displayName() == null ? null : plain.serialize(meta.displayName());
            if (name != null && name.isBlank() && (meta.lore() == null || meta.lore().isEmpty())) {
                filler++;
                fillerType = item.getType();
                continue;
            }
            StringBuilder line = new StringBuilder("  " + i + ": " + item.getType() + (item.getAmount() > 1 ? " x" + item.getAmount() : ""));
            if (name != null) line.append(" \"").append(name).append('"');
            if (meta != null && meta.hasEnchants()) line.append(" (glowing)");
            if (meta != null && meta.lore() != null) for (Component l : meta.lore()) line.append(" | ").append(plain.serialize(l));
            lines.add(line.toString());
        }
        if (filler > 0) lines.add("  (" + filler + " filler " + fillerType + ")");
        return lines;
    }

    /** A player's inventory: slots 0-8 hotbar (0 in the main hand), 9-35 storage, 36-39 armour, 40 off hand. */
    static final class Player extends StandinInventory implements PlayerInventory {
        Player(HumanEntity holder) { super(holder, 41, null); }

        @Override int storageSize() { return 36; }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(0);
            return item == null ? new ItemStack(Material.AIR, 0) : item;
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }

    /** What a player looks at: the top inventory (a menu, or the crafting grid when none is open) above their own. */
    record View(Inventory top) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
    }
}
