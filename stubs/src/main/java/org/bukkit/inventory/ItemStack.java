// Stand-in for Paper's org.bukkit.inventory.ItemStack (class): material, amount and an item meta kept as a copy.
package org.bukkit.inventory;

import java.util.Objects;
import net.lorletix.standin.StandinItemMeta;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return StandinItemMeta.maxStackSize(type); }

    /** A copy of the meta (a fresh one when unset); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.clone() : StandinItemMeta.create(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == Material.AIR) return false;
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(comparableMeta(), other.comparableMeta());
    }

    private ItemMeta comparableMeta() { return meta == null ? (type == Material.AIR ? null : StandinItemMeta.create(type)) : meta; }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, comparableMeta()); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
