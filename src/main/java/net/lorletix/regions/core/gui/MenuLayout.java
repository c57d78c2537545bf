package net.lorletix.regions.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Disposizione di un menu letta da {@code menus/<menu>.yml}: righe, riempitivo e, per ogni
 * pulsante, {@code items.<id>.slot} e {@code items.<id>.material}. Le parole vengono dai file di
 * lingua; un {@code items.<id>.name} scritto nel file le sostituisce in ogni lingua.
 */
public final class MenuLayout {

    private static final Material FILLER = Material.BLACK_STAINED_GLASS_PANE;

    /** Null when the menu file is missing: every lookup then returns the fallback of the caller. */
    private final ConfigFile file;
    private final MessageService messages;

    public MenuLayout(ConfigFile file, MessageService messages) {
        this.file = file;
        this.messages = messages;
    }

    /** Titolo dalla chiave di lingua, o il {@code title} scritto nel file. */
    public Component title(Player viewer, String key, Object... kv) {
        String text = text("title");
        return text.isEmpty() ? messages.render(viewer, key, kv) : messages.parse(text, kv);
    }

    /** Righe del menu, 1..6. */
    public int rows(int fallback) {
        return file == null ? fallback : file.getInt("rows", fallback, 1, 6);
    }

    /** Vetro decorativo per gli slot vuoti, come nei menu senza file. */
    public ItemStack filler() {
        Material material = file == null ? FILLER : file.getMaterial("filler", FILLER);
        return ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
    }

    public int slot(String id, int fallback) {
        return file == null ? fallback : file.getInt("items." + id + ".slot", fallback, 0, 53);
    }

    public Material material(String id, Material fallback) {
        return file == null ? fallback : file.getMaterial("items." + id + ".material", fallback);
    }

    /**
     * A name written in the menu file is MiniMessage shown as it is in every language, with the
     * same placeholders as the language key it replaces.
     */
    public Component name(Player viewer, String id, String key, Object... kv) {
        String text = text("items." + id + ".name");
        return text.isEmpty() ? messages.render(viewer, key, kv) : messages.parse(text, kv);
    }

    /**
     * Slot delle voci di una lista: {@code content-slots} del file (quelli dentro l'inventario),
     * altrimenti l'interno della griglia senza bordo ({@link Slots#inner}).
     */
    public int[] contentSlots(int rows) {
        int size = rows * 9;
        int[] listed = file == null ? new int[0] : file.getIntList("content-slots").stream()
                .mapToInt(Integer::intValue).filter(slot -> slot >= 0 && slot < size).toArray();
        return listed.length > 0 ? listed : Slots.inner(rows);
    }

    /** Segnaposto di una lista vuota: nome dalla chiave, righe extra come lore. */
    public ItemStack emptyIcon(Player viewer, String key, List<Component> extraLore) {
        return ItemBuilder.of(Material.BARRIER)
                .name(messages.render(viewer, key))
                .lore(extraLore)
                .hideAll()
                .build();
    }

    private String text(String path) {
        return file == null ? "" : file.getString(path, "").trim();
    }
}
