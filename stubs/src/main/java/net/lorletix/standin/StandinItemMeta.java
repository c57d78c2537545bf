// Stand-in runtime (not Paper API): the ItemMeta (and SkullMeta for heads) behind ItemStack.getItemMeta.
package net.lorletix.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandinDataContainer data = new StandinDataContainer();

    /** The meta a fresh stack of this material gets. */
    public static ItemMeta create(Material type) {
        // Every material gets a meta here, AIR included, while Paper has none for AIR.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandinItemMeta();
    }

    /** Paper's stack limits: 1 for tools, weapons, armour and the like, 16 for signs, pearls, banners. */
    public static int maxStackSize(Material type) {
        String n = type.name();
        // Only these name patterns count, so DIAMOND_PICKAXE, IRON_CHESTPLATE or BOW get 64 here,
        // as do EGG and SNOWBALL, where Paper gives 1 and 16.
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_HELMET") || n.endsWith("MINECART") || n.endsWith("_BUCKET")
                || n.endsWith("SHULKER_BOX") || n.endsWith("_BED") || n.equals("WRITABLE_BOOK") || n.equals("KNOWLEDGE_BOOK")
                || n.equals("SHIELD") || n.equals("FLINT_AND_STEEL") || n.equals("CAKE")) return 1;
        if (n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.equals("ENDER_PEARL")) return 16;
        return 64;
    }

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and any level is stored, where Paper refuses a level
        // outside the enchantment's range unless that flag is true.
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, data); }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return "meta{name=" + (displayName == null ? null : plain.serialize(displayName)) + (enchants.isEmpty() ? "" : ", enchanted") + "}";
    }

    /** The meta of PLAYER_HEAD items. */
    public static final class Skull extends StandinItemMeta implements SkullMeta {
        private PlayerProfile profile;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            profile = owner == null ? null : new StandinProfile(owner.getName(), owner.getUniqueId());
            return true;
        }

        @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Skull) o).profile, profile); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(profile); }
    }
}
