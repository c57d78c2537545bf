package net.lorletix.regions.select;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.region.Area;
import net.lorletix.regions.region.BlockVec;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Per-player WorldEdit-style selections and the selection wand.
 *
 * <p>The wand is a tagged item (PDC flag, or optionally matched by material alone).
 * Left click sets position 1, right click sets position 2 — but only while the player
 * holds the wand, so normal block breaking elsewhere is untouched.
 */
public final class SelectionService {

    private final RegionsCore core;
    /**
     * Keyed by player UUID. Entries live until forget(...) removes them.
     */
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();

    private final NamespacedKey wandKey;

    private Material wandMaterial = Material.WOODEN_AXE;
    private boolean matchByMaterial;
    /**
     * These defaults apply only until configure(...) is called.
     */
    private long maxVolume = 5_000_000L;
    private int maxPolygonPoints = 1000;

    public SelectionService(RegionsCore core) {
        this.core = core;
        this.wandKey = new NamespacedKey(core.plugin(), "wand");
    }

    /** Reloads the cached wand settings and volume cap. */
    public void configure(Material wand, boolean byMaterial, long maxVolume, int maxPolygonPoints) {
        this.wandMaterial = wand == null ? Material.WOODEN_AXE : wand;
        this.matchByMaterial = byMaterial;
        // Stored as given, with no clamping, unlike the polygon point cap.
        this.maxVolume = maxVolume;
        // Clamped to 3..512. A configured 1000 becomes 512 and 1 becomes 3.
        this.maxPolygonPoints = Math.min(512, Math.max(3, maxPolygonPoints));
    }

    /** @return The live selection of {@code player} (creates an empty one if absent). */
    public Selection of(Player player) {
        // computeIfAbsent creates at most one Selection per player.
        return selections.computeIfAbsent(player.getUniqueId(), u -> new Selection());
    }

    /** @return The live selection if one exists, else null (never allocates). */
    public Selection peek(Player player) {
        return selections.get(player.getUniqueId());
    }

    public void forget(UUID player) {
        selections.remove(player);
    }

    public long maxVolume() {
        return maxVolume;
    }

    public int maxPolygonPoints() {
        return maxPolygonPoints;
    }

    // --- wand -------------------------------------------------------------

    /** Builds a wand item stack (tagged, localised, enchant-glowed). */
    public ItemStack wand(Player localeSource) {
        return ItemBuilder.of(wandMaterial)
                .name(core.messages().render(localeSource, "selection.wand-name"))
                .lore(core.messages().lines(localeSource, "selection.wand-lore"))
                .data(wandKey, PersistentDataType.BYTE, (byte) 1)
                .glow(true)
                .hideAll()
                .build();
    }

    /** @return Whether {@code item} is a selection wand. */
    public boolean isWand(ItemStack item) {
        // Null and AIR are rejected before any meta lookup.
        if (item == null || item.getType() == Material.AIR) return false;
        // In material mode any item of that material counts, tagged or not.
        if (matchByMaterial) return item.getType() == wandMaterial;
        ItemMeta meta = item.getItemMeta();
        // Only the presence of the BYTE-typed key is checked, not its value.
        return meta != null && meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /** @return The configured wand material. */
    public Material wandMaterial() {
        return wandMaterial;
    }

    // --- area <-> selection ----------------------------------------------

    /** Loads the selection with {@code area}. */
    public void apply(Player player, Area area) {
        if (area == null) return;
        // A newly created selection has no world, so setArea ignores the area until a world is
        // set.
        of(player).setArea(area);
    }

    public BlockVec at(Player player) {
        return BlockVec.of(player.getLocation());
    }
}
