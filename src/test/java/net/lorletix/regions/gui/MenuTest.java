package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.regions.ServerTest;
import net.lorletix.regions.core.gui.Menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Drives Alice's open menu: what it shows, clicks on it and answers to its chat prompts. */
public abstract class MenuTest extends ServerTest {

    protected Inventory top() {
        return server.server().player("Alice").getOpenInventory().getTopInventory();
    }

    /** The menu Alice has open, or null. */
    protected Menu menu() {
        return top().getHolder() instanceof Menu menu ? menu : null;
    }

    /** Name and lore lines of the item in a slot of the open menu, joined by " | "; "" when empty or filler. */
    protected String item(int slot) {
        ItemStack item = slot < top().getSize() ? top().getItem(slot) : null;
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return "";
        }
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder(meta.displayName() == null ? "" : plain.serialize(meta.displayName()));
        if (meta.lore() != null) {
            for (Component line : meta.lore()) {
                text.append(" | ").append(plain.serialize(line));
            }
        }
        return text.toString().trim();
    }

    /** The first slot of the open menu whose item has the text as its name or as a lore line, or -1. */
    protected int slotOf(String text) {
        for (int slot = 0; slot < top().getSize(); slot++) {
            if (Arrays.asList(item(slot).split(" \\| ")).contains(text)) {
                return slot;
            }
        }
        return -1;
    }

    /** Clicks a slot past the 100 ms click guard ("left", "right" or "shift"), then lets one tick run. */
    protected List<String> click(int slot, String... how) {
        try {
            Thread.sleep(110);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<String> out = new ArrayList<>(run("click Alice " + slot + (how.length > 0 ? " " + how[0] : "")));
        out.addAll(run("tick"));
        return out;
    }

    /** Alice answers in chat; the answer and the command it may run take a few ticks. */
    protected List<String> chat(String text) {
        return run("chat Alice " + text, "tick 3");
    }
}
