/*
 * Lets the viewer choose one flag preset, or none, and passes the choice to the callback given at
 * construction instead of changing anything itself. Presets fill the inner slots of four rows in a
 * five-row menu, and each lists up to six flags in words from FlagWords. Slot 40 offers the
 * no-preset choice and slot 36 goes back.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.Slots;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.PresetService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Pick a preset, or none, and hand the choice to a callback. */
public final class PresetPickerMenu extends Menu {

    /**
     * Receives the chosen preset, or null from the none button. This menu takes no further step
     * after calling it, so the callback decides what opens next.
     */
    private final Consumer<PresetService.Preset> onPick;

    public PresetPickerMenu(RegionsCore core, Player viewer, Consumer<PresetService.Preset> onPick) {
        super(core, viewer);
        this.onPick = onPick;
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer, "menu.preset-picker.title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        MessageService m = core.messages();
        fillEmpty(ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE).name(Component.text(" ")).hideAll().build());

        // Content slots for four rows, which leaves the bottom row of the five for the none and
        // back buttons. Presets past the last slot are not shown.
        int[] slots = Slots.inner(4);
        List<PresetService.Preset> all = new ArrayList<>(core.presets().all());

        for (int i = 0; i < slots.length && i < all.size(); i++) {
            PresetService.Preset preset = all.get(i);
            List<Component> lore = new ArrayList<>();
            lore.add(m.parse("<gray><d>", "d", m.textRef(viewer, preset.description())));
            lore.add(Component.empty());
            lore.add(m.render(viewer, "menu.preset-picker.sets"));
            int shown = 0;
            for (Map.Entry<Flag, Object> f : preset.flags().entrySet()) {
                // At most six flag lines are shown. A seventh entry adds one more-line counting
                // preset.size() - 6, for example 2 for a preset of 8 flags.
                if (shown++ >= 6) {
                    lore.add(m.render(viewer, "menu.preset-picker.more", "count", preset.size() - 6));
                    break;
                }
                lore.add(m.render(viewer, "menu.preset-picker.flag",
                        "flag", FlagWords.name(core, viewer, f.getKey()),
                        "value", FlagWords.shown(core, viewer, f.getKey(), f.getValue(), false)));
            }
            lore.add(Component.empty());
            lore.add(m.render(viewer, "menu.preset-picker.click"));

            set(slots[i],
                    ItemBuilder.of(preset.icon())
                            .name(m.parse("<gold><bold><n></bold>", "n", m.textRef(viewer, preset.name())))
                            .lore(lore)
                            .hideAll()
                            .build(),
                    e -> {
                        success();
                        onPick.accept(preset);
                    });
        }

        set(40, ItemBuilder.of(Material.GLASS)
                        .name(m.render(viewer, "menu.preset-picker.none.name"))
                        .lore(m.lines(viewer, "menu.preset-picker.none.lore"))
                        .hideAll().build(),
                e -> {
                    // A null pick means no preset, so any onPick passed in must accept null.
                    click();
                    onPick.accept(null);
                });

        set(36, ItemBuilder.of(Material.ARROW).name(m.render(viewer, "gui.back")).hideAll().build(), e -> back());
    }
}
