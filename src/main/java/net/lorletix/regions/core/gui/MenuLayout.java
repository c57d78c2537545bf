package net.lorletix.regions.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.core.config.ConfigFile;
import net.lorletix.regions.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Layout of a menu read from {@code menus/<menu>.yml}: rows, filler and, for each button,
 * {@code items.<id>.slot} and {@code items.<id>.material}. The words come from the language
 * files; an {@code items.<id>.name} written in the file replaces them in every language.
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

    /** Title from the language key, or the {@code title} written in the file. */
    public Component title(Player viewer, String key, Object... kv) {
        String text = text("title");
        return text.isEmpty() ? messages.render(viewer, key, kv) : messages.parse(text, kv);
    }

    /** Rows of the menu, 1..6. */
    public int rows(int fallback) {
        return file == null ? fallback : file.getInt("rows", fallback, 1, 6);
    }

    /** Decorative glass for the empty slots, as in menus without a file. */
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
     * Slots for the entries of a list: the file's {@code content-slots} (those inside the
     * inventory), otherwise the inside of the grid without the border ({@link Slots#inner}).
     */
    public int[] contentSlots(int rows) {
        int size = rows * 9;
        int[] listed = file == null ? new int[0] : file.getIntList("content-slots").stream()
                .mapToInt(Integer::intValue).filter(slot -> slot >= 0 && slot < size).toArray();
        return listed.length > 0 ? listed : Slots.inner(rows);
    }

    /** Placeholder for an empty list: name from the key, extra lines as lore. */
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
