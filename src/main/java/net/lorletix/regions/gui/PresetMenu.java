/*
 * Shows each configured flag preset as an icon with its description and flags, and applies the
 * clicked one to the region after a confirmation screen. Rows, filler, content slots and the back
 * button come from the layout stored under presets. apply checks rights and opens ConfirmMenu with
 * this menu as parent. On confirm it hands the preset's flags to the region service and reopens
 * this menu, and cancel also reopens it.
 */
package net.lorletix.regions.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.regions.Permissions;
import net.lorletix.regions.RegionsCore;
import net.lorletix.regions.core.gui.ConfirmMenu;
import net.lorletix.regions.core.gui.ItemBuilder;
import net.lorletix.regions.core.gui.Menu;
import net.lorletix.regions.core.gui.MenuLayout;
import net.lorletix.regions.core.text.MessageService;
import net.lorletix.regions.flag.Flag;
import net.lorletix.regions.flag.PresetService;
import net.lorletix.regions.region.Region;
import net.lorletix.regions.region.RegionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Pick a flag preset and apply it to the region. */
public final class PresetMenu extends Menu {

    private final MenuLayout layout;
    private final RegionManager manager;
    private final Region region;

    public PresetMenu(RegionsCore core, Player viewer, RegionManager manager, Region region) {
        super(core, viewer);
        this.manager = manager;
        this.region = region;
        this.layout = core.menu("presets");
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "menu.presets.title");
    }

    @Override
    protected int rows() {
        // Four rows unless the layout sets another count, and both the content slots and the back
        // fallback slot follow from it. With four rows the back slot falls back to 4 * 9 - 5 = 31,
        // the middle of the bottom row.
        return layout.rows(4);
    }

    @Override
    protected void build() {
        MessageService m = core.messages();
        fillEmpty(layout.filler());

        int[] slots = layout.contentSlots(rows());
        List<PresetService.Preset> all = new ArrayList<>(core.presets().all());

        // With no presets, a single placeholder sits at the middle entry of the content slots and
        // the loop below adds nothing.
        if (all.isEmpty()) {
            set(slots[slots.length / 2], layout.emptyIcon(viewer, "menu.presets.empty", List.of()));
        }

        // Presets beyond the number of content slots are not shown.
        for (int i = 0; i < slots.length && i < all.size(); i++) {
            PresetService.Preset preset = all.get(i);
            List<Component> lore = new ArrayList<>();
            lore.add(m.parse("<gray><d>", "d", m.textRef(viewer, preset.description())));
            lore.add(Component.empty());
            int shown = 0;
            for (Map.Entry<Flag, Object> f : preset.flags().entrySet()) {
                // At most eight flag lines are shown. A ninth entry adds one more-line with the
                // count preset.size() - 8 and ends the loop, so a preset with 11 flags and size 11
                // shows 8 lines and then 3 more.
                if (shown++ >= 8) {
                    lore.add(m.render(viewer, "menu.presets.more", "count", preset.size() - 8));
                    break;
                }
                lore.add(m.parse("<dark_gray>- <aqua><f> <dark_gray>= <white><v>",
                        "f", f.getKey().name(), "v", f.getKey().display(f.getValue())));
            }
            lore.add(Component.empty());
            lore.add(m.render(viewer, "menu.presets.click", "region", region.id()));

            set(slots[i],
                    ItemBuilder.of(preset.icon())
                            .name(m.parse("<gold><bold><n></bold>", "n", m.textRef(viewer, preset.name())))
                            .lore(lore)
                            .hideAll()
                            .build(),
                    e -> apply(preset));
        }

        set(layout.slot("back", rows() * 9 - 5),
                ItemBuilder.of(layout.material("back", Material.ARROW))
                        .name(layout.name(viewer, "back", "gui.back"))
                        .hideAll().build(),
                e -> back());
    }

    private void apply(PresetService.Preset preset) {
        // Both the preset permission and manage rights for the flag action are required. Because
        // the || stops early, requireManage is not called when the permission is missing.
        if (!viewer.hasPermission(Permissions.PRESET) || !core.regions().requireManage(viewer, region, "flag")) {
            error();
            return;
        }
        String presetName = core.messages().textRef(viewer, preset.name());
        new ConfirmMenu(core, viewer,
                core.messages().render(viewer, "menu.presets.confirm",
                        "preset", presetName, "region", region.id()),
                core.messages().lines(viewer, "menu.presets.confirm-detail", "count", preset.size()),
                () -> {
                    // applyPreset returns how many flags it applied, and the success message
                    // reports that number. Sessions are then invalidated, as after every region
                    // edit in these menus.
                    int applied = core.regions().applyPreset(viewer, manager, region, preset.flags());
                    core.sessions().invalidateAll();
                    core.messages().send(viewer, "flag.preset-applied",
                            "preset", presetName, "region", region.id(), "count", applied);
                    open();
                }, this::open)
                .parent(this)
                .open();
    }
}
