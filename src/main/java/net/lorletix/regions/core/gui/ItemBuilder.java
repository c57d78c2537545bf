/*
 * Builds inventory items for the menus through chained calls, each of which edits a copy of the
 * item's meta and writes it back. Names and lore have italics switched off unless the component
 * already sets italics. build() hands out a clone, so one builder can yield several identical
 * items.
 */
package net.lorletix.regions.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/** ItemStack builder: name and lore are always Adventure, without italics by default. */
public final class ItemBuilder {

    private final ItemStack stack;

    private ItemBuilder(Material material, int amount) {
        // Amounts below 1 are raised to 1; only amount() also caps at the maximum stack size.
        this.stack = new ItemStack(material, Math.max(1, amount));
    }

    public static ItemBuilder of(Material material) { return new ItemBuilder(material, 1); }

    public static ItemBuilder of(Material material, int amount) { return new ItemBuilder(material, amount); }

    public ItemBuilder amount(int amount) {
        // Clamped to 1 through the maximum stack size, so 100 on a 64-stack material becomes 64.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    public ItemBuilder name(Component component) {
        if (component == null) return this;
        // decorationIfAbsent leaves an explicit italic setting alone and turns off only an unset
        // one.
        return meta(m -> m.displayName(component.decorationIfAbsent(
                TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(List<Component> lines) {
        if (lines == null) return this;
        List<Component> fixed = new ArrayList<>(lines.size());
        for (Component line : lines) {
            // Null entries become empty lines so that the lore keeps its line count.
            fixed.add(line == null ? Component.empty() : line.decorationIfAbsent(
                    TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    public ItemBuilder glow(boolean glow) {
        if (!glow) return this;
        return meta(m -> {
            // A level-1 enchant with its listing hidden only adds the glint; the true argument
            // ignores the enchant's level restriction.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    public ItemBuilder hideAll() {
        // Adds every ItemFlag the server defines, hiding all extra tooltip sections.
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder skullOwner(OfflinePlayer player) {
        if (player == null) return this;
        return meta(m -> {
            // Items whose meta is not a skull ignore the owner.
            if (m instanceof SkullMeta skull) skull.setOwningPlayer(player);
        });
    }

    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                try {
                    // Any exception while creating the profile is swallowed, and the default head
                    // remains.
                    skull.setPlayerProfile(Bukkit.createProfile(name));
                } catch (Exception ignored) {
                    // head not resolved: the default head stays
                }
            }
        });
    }

    public <T, Z> ItemBuilder data(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    public ItemBuilder meta(Consumer<ItemMeta> consumer) {
        ItemMeta meta = stack.getItemMeta();
        // Materials without meta, such as air, skip the edit entirely.
        if (meta != null) {
            consumer.accept(meta);
            // getItemMeta returns a copy, so the change takes effect only once it is written back.
            stack.setItemMeta(meta);
        }
        return this;
    }

    /**
     * Returning a clone keeps later builder calls from altering items already handed out.
     */
    public ItemStack build() { return stack.clone(); }
}
